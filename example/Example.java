import webupdate.AppUpdate;
import webupdate.WebUpdateDialog;

// Ejemplo: una aplicación en versión 1.0 que se actualiza con el diálogo de webupdate
public class Example implements AppUpdate {
    public String getWebUpgradeBase(){
        return "http://localhost:8000/example";
        }
    
    public int getIntVersion(){
        return getIntVersion(1, 0);
        }
    
    public int getIntVersion(int major, int minor){
        // Packs the version into one int, so 1.0 gives 100 and 1.2 gives 102; a minor of 100 or
        // more would reach the next major.
        return major*100+minor;
        }
    
    public static void main(String args[]){
        WebUpdateDialog dialog=new WebUpdateDialog(null, true, new Example());
        dialog.setVisible(true);
        }
    }
