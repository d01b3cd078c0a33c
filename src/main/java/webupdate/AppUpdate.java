package webupdate;

public interface AppUpdate {
    /**
     * URL prefix; "-version.txt" is appended to it to locate the version file.
     */
    public String getWebUpgradeBase();
    
    // Número de versión como entero: el actual, o el calculado a partir de mayor y menor
    public int getIntVersion();
    /**
     * Must use the same scale as getIntVersion(), since isNewerVersion compares the two.
     */
    public int getIntVersion(int major, int minor);
    
    }
