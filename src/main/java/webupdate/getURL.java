/*
 * Copies the whole body at a URL into an output stream one byte at a time, showing progress on an
 * optional Swing label and logging headers to standard output. Both streams are closed, and a byte
 * count differing from a known Content-Length throws.
 */
package webupdate;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;

import javax.swing.JLabel;

class getURL{
    public static void getURL(String addr, OutputStream os, JLabel infoLabel) throws Exception{
        class logC{
            int totalSize=0;
            int loadedSize=0;
            void showMsg(String s){
                if(infoLabel!=null)
                    infoLabel.setText(s);
                }
            /**
             * With totalSize 10000 and loadedSize 4096 it shows 40%; the long product avoids int
             * overflow on large files.
             */
            void showProgress(){
                if(infoLabel!=null)
                    infoLabel.setText("Descarga: "+(100L*loadedSize/totalSize)+"% completado");
                }
            }
        logC log=new logC();
        log.showMsg("Conectando...");
        
        URL url;
        InputStream is = null;
        
        url=new URL(addr);
        URLConnection urlC = url.openConnection();
        is = urlC.getInputStream();
        System.out.print("Copying resource (type: " + urlC.getContentType());
        Date date=new Date(urlC.getLastModified());
        log.totalSize=urlC.getContentLength();
        System.out.println("Tamaño: "+urlC.getContentLength());
        System.out.println(", modified on: " + date.toLocaleString() + ")...");
        System.out.flush();
            
        int oneChar;
        while ((oneChar=is.read()) != -1) {
            os.write(oneChar);
            // The label refreshes every 4096 bytes, so a shorter download keeps showing
            // "Conectando...".
            if(++log.loadedSize%4096==0)
                log.showProgress();
            }

        is.close();
        os.close();
        // A length of -1 means no Content-Length was sent, so the completeness check is skipped.
        if(log.totalSize>=0 && log.loadedSize!=log.totalSize)
            throw new Exception("Descarga incompleta: "+log.loadedSize+" de "+log.totalSize+" bytes");
        }
    }
