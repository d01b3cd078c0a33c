/*
 * Holds one parsed update descriptor: display version, major and minor numbers, download address;
 * toString needs versionInt of length two.
 */
package webupdate;

class UpdateInfo {
        public String versionStr;
        public int[] versionInt;
        public String fileAddr;
        public String toString(){
            return "Versión: "+versionStr+"\n"+
                    "Int: "+versionInt[0]+"."+versionInt[1]+"\n"+
                    "Archivo: "+fileAddr;
            }
        }
