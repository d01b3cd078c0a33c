/*
 * Tests the webupdate library against an in-process HTTP server on a free loopback port, started
 * once before all tests and stopped after them. The server answers each request from a shared
 * static map keyed by path and counts requests. Setup builds a gzipped tar holding one text file.
 * It publishes that archive together with a version file found at the app base plus
 * "-version.txt". The tests cover version parsing and comparison, downloads with progress and
 * truncation, extraction, restart outside a jar, and the dialog's messages, which are found by
 * polling the open windows.
 */
package webupdate;

import static org.junit.Assert.*;

import com.ice.tar.TarEntry;
import com.ice.tar.TarOutputStream;
import com.sun.net.httpserver.HttpServer;

import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.zip.GZIPOutputStream;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

// Pruebas contra un servidor web local que sirve el archivo de versión y el .tar.gz
public class WebUpdateTest {
    static HttpServer server;
    static String url;
    /**
     * Tests may add entries while the server runs, and those entries stay visible to later tests.
     */
    static Map<String, byte[]> files=new HashMap<>();
    static byte[] tarGz;
    /**
     * Volatile because the handler thread increments it while the test thread resets and reads it.
     */
    static volatile int requests;
    
    // La aplicación que usa la biblioteca: versión mayor*100+menor
    static class App implements AppUpdate {
        String base;
        int version;
        App(String base, int major, int minor){
            this.base=base;
            // Encodes the version as major*100+minor, so 1.1 becomes 101 and 1.2 becomes 102.
            version=getIntVersion(major, minor);
            }
        public String getWebUpgradeBase(){
            return base;
            }
        public int getIntVersion(){
            return version;
            }
        public int getIntVersion(int major, int minor){
            return major*100+minor;
            }
        }
    
    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system pick a free port, and a backlog of 0 uses the system default.
        server=HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            requests++;
            byte[] body=files.get(ex.getRequestURI().getPath());
            if(body==null){
                // A length of -1 sends the 404 with no body, which the missing-file tests rely on.
                ex.sendResponseHeaders(404, -1);
                }
            else{
                ex.sendResponseHeaders(200, body.length);
                ex.getResponseBody().write(body);
                }
            ex.close();
            });
        server.start();
        // Built from the port actually bound, because it is not known until the server starts.
        url="http://127.0.0.1:"+server.getAddress().getPort();
        
        ByteArrayOutputStream bos=new ByteArrayOutputStream();
        TarOutputStream tos=new TarOutputStream(new GZIPOutputStream(bos));
        byte[] content="hola mundo\n".getBytes("UTF-8");
        TarEntry entry=new TarEntry("sub/hola.txt");
        entry.setSize(content.length);
        tos.putNextEntry(entry);
        tos.write(content);
        tos.closeEntry();
        // Closing the tar stream also closes the gzip stream beneath it, so bos then holds the
        // whole archive.
        tos.close();
        tarGz=bos.toByteArray();
        files.put("/app-1.2.tar.gz", tarGz);
        // The first line is the version and the second is the archive URL, which checkAndCompare
        // expects as versionStr, versionInt and fileAddr.
        files.put("/app-version.txt", ("1.2\n"+url+"/app-1.2.tar.gz\n").getBytes("UTF-8"));
        }
    
    @AfterClass
    public static void stopServer(){
        server.stop(0);
        }
    
    @Test
    public void checkAndCompare() throws Exception {
        WebUpdate wu=new WebUpdate(new App(url+"/app", 1, 1));
        UpdateInfo ui=wu.getUpgVersion();
        assertEquals("1.2", ui.versionStr);
        assertArrayEquals(new int[]{1, 2}, ui.versionInt);
        assertEquals(url+"/app-1.2.tar.gz", ui.fileAddr);
        assertTrue(wu.isNewerVersion(ui));
        // A version equal to the served 1.2 (102 against 102) does not count as newer.
        assertFalse(new WebUpdate(new App(url+"/app", 1, 2)).isNewerVersion(ui));
        }
    
    @Test(expected=Exception.class)
    public void missingVersionFileThrows() throws Exception {
        // The server has no "/nada-version.txt" entry and answers 404, which must surface as an
        // exception.
        new WebUpdate(new App(url+"/nada", 1, 1)).getUpgVersion();
        }
    
    @Test
    public void consoleTestDownloads() throws Exception {
        new WebUpdate(new App(url+"/app", 1, 1)).test();
        // test() saves the archive as upg.tar.gz in the working directory.
        assertArrayEquals(tarGz, Files.readAllBytes(Paths.get("upg.tar.gz")));
        }
    
    @Test
    public void downloadShowsProgress() throws Exception {
        byte[] data=new byte[8192];
        new Random(1).nextBytes(data);
        files.put("/grande.bin", data);
        UpdateInfo ui=new UpdateInfo();
        ui.fileAddr=url+"/grande.bin";
        JLabel label=new JLabel();
        // Reset so that the assertion below checks the whole 8192-byte download used exactly one
        // request.
        requests=0;
        WebUpdate wu=new WebUpdate(new App(url+"/app", 1, 1));
        wu.downloadUpg(ui, "grande.bin", label);
        assertArrayEquals(data, Files.readAllBytes(Paths.get("grande.bin")));
        assertEquals("Descarga: 100% completado", label.getText());
        assertEquals(1, requests);
        
        // La conexión se corta antes de llegar a Content-Length
        server.createContext("/cortado", ex -> {
            // Declares twice the bytes it sends and then closes, so the client reaches end of
            // stream early.
            ex.sendResponseHeaders(200, data.length*2);
            ex.getResponseBody().write(data);
            ex.close();
            });
        ui.fileAddr=url+"/cortado";
        assertThrows(Exception.class, () -> wu.downloadUpg(ui, "cortado.bin", null));
        }
    
    @Test
    public void decompressExtractsIntoWorkingFolder() throws Exception {
        Files.write(Paths.get("prueba.tar.gz"), tarGz);
        JLabel label=new JLabel();
        new WebUpdate(new App(url+"/app", 1, 1)).decompressUpg("prueba.tar.gz", label);
        assertEquals("hola mundo\n", new String(Files.readAllBytes(Paths.get("sub", "hola.txt")), "UTF-8"));
        // The label text is passed as the assertion message so a failure shows what was displayed.
        assertTrue(label.getText(), label.getText().contains("sub/hola.txt"));
        }
    
    @Test
    public void restartFailsOutsideJar(){
        // Tests run from class folders rather than a jar, so restarting has nothing to relaunch
        // and reports false.
        assertFalse(new WebUpdate(new App(url+"/app", 1, 1)).restartApplication());
        }
    
    @Test
    public void dialogWithoutUpdate() throws Exception {
        WebUpdateDialog dlg=openDialog(new App(url+"/app", 1, 2));
        assertTrue(closeMessage().startsWith("No hay actualizaciones disponibles."));
        waitDisposed(dlg);
        }
    
    @Test
    public void dialogWithoutServer() throws Exception {
        // Binds a free port and then closes it, so nothing is likely listening there and the
        // connection is refused.
        ServerSocket ss=new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        int port=ss.getLocalPort();
        ss.close();
        WebUpdateDialog dlg=openDialog(new App("http://127.0.0.1:"+port+"/app", 1, 1));
        assertTrue(closeMessage().startsWith("Error: asegúrese que posee una conexión a Internet."));
        waitDisposed(dlg);
        }
    
    static WebUpdateDialog openDialog(AppUpdate au) throws Exception {
        WebUpdateDialog[] dlg=new WebUpdateDialog[1];
        SwingUtilities.invokeAndWait(() -> {
            // Non-modal so that setVisible returns and invokeAndWait does not block on the event
            // thread.
            dlg[0]=new WebUpdateDialog(null, false, au);
            dlg[0].setVisible(true);
            });
        return dlg[0];
        }
    
    // Busca el mensaje que muestra el diálogo, lo cierra y devuelve su texto
    static String closeMessage() throws Exception {
        // Polls up to 200 times at 50 ms intervals, which is about 10 seconds, for the message to
        // appear.
        for(int i=0; i<200; i++){
            for(Window w: Window.getWindows()){
                if(w.isShowing() && w instanceof JDialog
                        && ((JDialog)w).getContentPane().getComponent(0) instanceof JOptionPane){
                    JOptionPane pane=(JOptionPane)((JDialog)w).getContentPane().getComponent(0);
                    // Disposed on the event thread; the message is still read from the pane object
                    // afterwards.
                    SwingUtilities.invokeAndWait(w::dispose);
                    return pane.getMessage().toString();
                    }
                }
            Thread.sleep(50);
            }
        throw new AssertionError("No apareció ningún mensaje");
        }
    
    static void waitDisposed(Window w) throws Exception {
        // Gives the update dialog up to about 10 seconds to dispose itself after its message is
        // closed.
        for(int i=0; i<200 && w.isDisplayable(); i++)
            Thread.sleep(50);
        assertFalse(w.isDisplayable());
        }
    }
