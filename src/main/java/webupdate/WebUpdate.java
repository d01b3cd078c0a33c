/*
 * Reads a remote version file, compares it with the running application's version, downloads a
 * tar.gz update, unpacks it into the working directory and relaunches the application jar. The
 * AppUpdate passed to the constructor supplies the base address and the version arithmetic.
 * getUpgVersion must run first, because isNewerVersion and downloadUpg consume the UpdateInfo it
 * returns. decompressUpg reads the file that downloadUpg wrote.
 */
package webupdate;

import com.ice.tar.TarArchive;
import com.ice.tar.TarProgressDisplay;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.StringTokenizer;
import java.util.zip.GZIPInputStream;

import javax.swing.JLabel;

public class WebUpdate {
    /**
     * Suffix appended to the base address to form the address of the version file.
     */
    public static final String strVer="-version.txt";
    
    
    AppUpdate appUpdate;
    public WebUpdate(AppUpdate au){
        appUpdate=au;
        }
    
    public UpdateInfo getUpgVersion() throws Exception{
        ByteArrayOutputStream bos=new ByteArrayOutputStream();
        String major, minor;
        try{
            getURL.getURL(appUpdate.getWebUpgradeBase()+strVer, bos, null);
            // Tokens split on dots and line breaks. For a body whose first line is "2.5", major is
            // "2" and minor is "5". A first line without a dot pulls minor from the address line,
            // and Integer.valueOf then throws.
            StringTokenizer tk=new StringTokenizer(bos.toString(), ".\r\n\f");
            major=tk.nextToken();
            minor=tk.nextToken();
            if(major==null)throw new Exception("Error versión-1");
            if(minor==null)throw new Exception("Error versión-2");
            
            UpdateInfo ui=new UpdateInfo();
            int[] ret=new int[2];
            ret[0]=Integer.valueOf(major);
            ret[1]=Integer.valueOf(minor);
            
            ui.versionInt=ret;
            // A second pass splits only on line breaks, so versionStr keeps its dots and fileAddr
            // is the whole second line. Blank lines are skipped because consecutive delimiters
            // collapse.
            tk=new StringTokenizer(bos.toString(), "\n\r\f");
            ui.versionStr=tk.nextToken();
            ui.fileAddr=tk.nextToken();
            
            return ui;
            }
        catch(Exception e){
            throw e;
            }
        }
    
    public boolean isNewerVersion(UpdateInfo uinfo){
        // Both sides go through AppUpdate's mapping of major and minor to one integer, so the
        // ordering depends on that mapping; equal versions count as not newer.
        if(appUpdate.getIntVersion()<appUpdate.getIntVersion(uinfo.versionInt[0], uinfo.versionInt[1]))
               return true;
        return false;
        }  
    
    /**
     * Manual run of the check-and-download path into "upg.tar.gz". It skips the newer-version
     * check and prints failures instead of rethrowing them.
     */
    public void test(){
        try{
            UpdateInfo ui=getUpgVersion();
            System.out.println(ui.toString());
            downloadUpg(ui, "upg.tar.gz", null);
            }
        catch(Exception e){
            e.printStackTrace();
            }
        }
    
    public void downloadUpg(UpdateInfo ui, String destFile, JLabel infoLabel) throws Exception{
        // Any existing destFile is truncated; getURL closes this stream once the copy loop ends.
        FileOutputStream fos=new FileOutputStream(destFile);
        getURL.getURL(ui.fileAddr, fos, infoLabel);
        }
    
    // Supone que el archivo es tar.gz
    public void decompressUpg(String srcFile, final JLabel infoLabel) throws Exception{
        FileInputStream fis=new FileInputStream(srcFile);
        GZIPInputStream input =  new GZIPInputStream(fis);
        // The gzip layer is streamed straight into the tar reader, so no intermediate .tar file is
        // written.
        TarArchive  tarch=new TarArchive(input);
        
        // Local adapter that forwards each tar progress message to the label; infoLabel is final
        // so it can be captured here.
        class progressMon implements TarProgressDisplay{
            public void showTarProgressMessage(String s){
                if(infoLabel!=null)
                    infoLabel.setText(s);
                    }
            
            }
        tarch.setTarProgressDisplay(new progressMon());
        tarch.setVerbose(true);
        
        // Entries are written relative to the canonical form of the current working directory.
        tarch.extractContents(new File(new File(".").getCanonicalPath()));
        
        
        
        // Close failures are ignored, since the contents have already been extracted by this
        // point.
        try{
            tarch.closeArchive();
            input.close();
            fis.close();
            }
        catch(Exception k){
            
            }
        
        }
    
    public boolean restartApplication() {
        // Relaunches the same Java installation on the location that holds the AppUpdate
        // implementation's class.
        String javaBin = System.getProperty("java.home") + "/bin/java";
        File jarFile;
        try { 
          jarFile = new File(appUpdate.getClass().getProtectionDomain().getCodeSource().getLocation().toURI()); 
          } catch (Exception e) { 
            return false;
            }
        // Only a packaged jar can be started with -jar, so a classes directory returns false.
        if(!jarFile.getName().endsWith(".jar"))
            return false;
        System.out.println("JAR: "+jarFile.getPath());
        String toExec[] = new String[] { javaBin, "-jar", jarFile.getPath() };
                try {
                  Process p = Runtime.getRuntime().exec(toExec);
                  // Si el proceso ya terminó, el reinicio falló; si sigue en marcha, exitValue lanza excepción
                  try{
                      // exitValue is read right after exec, so a child that has not yet failed
                      // counts as a successful start.
                      System.out.println("Exit value: "+p.exitValue());
                      return false;
                      }
                  catch(Exception e){
                      
                      }
                  }
                catch (Exception e) {
                  e.printStackTrace();
                  return false;
                  }
        
        // Exiting the current process leaves the child running; the return below is not reached in
        // practice.
        System.exit(0);
        return true;
      }
    }
