/*
 * Wraps the path of a detected install with a type code, an optional sub-library and an optional
 * sub-path, and derives the drive letter and install directory from them. It also holds the
 * directory and file names the finder probes, plus a static set of base directories shared by all
 * instances.
 */
package it.soltaria.bsk;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public class WindowsBSKPathReader {
  public static final String BSK_FILE_INDEX_DIR = "InfoCamere";
  public static final String BSK_FILE_INDEX_NAME = "icmenuusb.exe";
  
  public static final String AONE_FILE_INDEX_DIR = "ceedo" + File.separator + "Windows" + File.separator + "System32";
  public static final String AONE_FILE_INDEX_NAME = "cmP11.dll";
  
  public static final String ARK_FILE_INDEX_DIR = "Main";
  public static final String ARK_FILE_INDEX_NAME = "akxscard.dll";
  public static final String ARK_CONF_FILE_NAME = "default.conf";
  public static final String ARK_LIB_1_FILE_NAME = "bit4opki.dll";
  public static final String ARK_LIB_2_FILE_NAME = "bit4ipki.dll";
  
  /**
   * Created on the first call to getWA_CARTA_NOTAI_BASE_DIR and read directly by getInstallDir for
   * type 4.
   */
  private static HashSet<String> WA_CARTA_NOTAI_BASE_DIR = null;
  public static final String WA_CARTA_NOTAI_INDEX_DIR = File.separator + "notartel s.p.a" + File.separator + "e-sign" + File.separator + "main";
  
  public static final String B4D_NEW_FILE_INDEX_DIR = "system" + File.separator + "win32" + File.separator + "middleware";
  
  public static final String B4D_FILE_INDEX_DIR = "FirmaFacile" + File.separator + "Main";
  public static final String B4D_FILE_INDEX_NAME_1 = "bit4xpki.dll";
  public static final String B4D_FILE_INDEX_NAME_2 = "bit4cpki.dll";
  public static final String B4D_FILE_INDEX_NAME_3 = "bit4ipki.dll";
  
  private String path = null;
  private String subPath = null;
  private String lib = null;
  /**
   * Type codes as the finder sets them: 0 InfoCamere, 1 ceedo, 2 Main, 3 FirmaFacile or
   * middleware, 4 e-sign.
   */
  private int type = 0;
  
  public WindowsBSKPathReader(String p) {
    if (p == null) {
      throw new IllegalArgumentException("Passed path is null");
    }
    path = p;
  }
  
  static Set<String> getWA_CARTA_NOTAI_BASE_DIR() {
    if(WA_CARTA_NOTAI_BASE_DIR == null) {
      WA_CARTA_NOTAI_BASE_DIR = new HashSet<>();
    }
    return WA_CARTA_NOTAI_BASE_DIR;
  }
  
  public int getType() {
    return type;
  }

  public String getSubLibrary() {
    return lib;
  }

  void setSubLibrary(String lib) {
    this.lib = lib;
  }

  void setSubPath(String p) {
    this.subPath = p;
  }
  
  public void setType(int type) {
    this.type = type;
  }

  /**
   * Returns the text before the first colon, so C:\InfoCamere\icmenuusb.exe gives C; a path with
   * no colon gives an empty string.
   */
  public String getDrive() {
    int i = path.indexOf(":");
    if(i < 0) 
      return "";
    else 
      return path.substring(0, i);
  }
  
  /**
   * For types 0 to 2 it cuts the path from the marker directory up to the separator before the
   * file name. With D:\InfoCamere\icmenuusb.exe, x is 3 and z is 13, giving InfoCamere. If either
   * marker is missing, the whole path is returned. A type outside 0 to 4 leaves x and z at 0 and
   * gives an empty string.
   */
  public String getInstallDir() {
    int x = 0;
    int z = 0;
    
    switch(type) {
      case 0:
        x = path.indexOf(WindowsBSKPathReader.BSK_FILE_INDEX_DIR);
        z = path.indexOf(File.separator + WindowsBSKPathReader.BSK_FILE_INDEX_NAME);
        break;
      case 1:
        x = path.indexOf(WindowsBSKPathReader.AONE_FILE_INDEX_DIR);
        z = path.indexOf(File.separator + WindowsBSKPathReader.AONE_FILE_INDEX_NAME);
        break;
      case 2:
        x = path.indexOf(WindowsBSKPathReader.ARK_FILE_INDEX_DIR);
        z = path.indexOf(File.separator + WindowsBSKPathReader.ARK_FILE_INDEX_NAME);
        break;
      case 3:
        return subPath;
      // Every entry, the last included, ends in ';', and the HashSet gives the entries no defined
      // order.
      case 4:
        // elenco delle cartelle candidate separate da ';'
        StringBuilder s1 = new StringBuilder();
        for(String s: WindowsBSKPathReader.WA_CARTA_NOTAI_BASE_DIR) {
          s1.append(s).append(WindowsBSKPathReader.WA_CARTA_NOTAI_INDEX_DIR).append(";");
        }
        
        return s1.toString();
    }
    
    if(x<0 || z<0) 
      return path; 
    else
      return path.substring(x, z);
  }

  public String getPath() {
    return path;
  }
}
