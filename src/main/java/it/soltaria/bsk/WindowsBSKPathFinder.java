/*
 * Searches every filesystem root except A:\ and B:\ for the marker files of several signing
 * middleware installs and returns the first match as a WindowsBSKPathReader, or null. Within each
 * root it tries, in order, the InfoCamere executable, the Main akxscard.dll (whose default.conf
 * picks the library), the FirmaFacile folder (handed to findUsedBit4idLib) and the ceedo
 * cmP11.dll. Only after all roots does it try e-sign folders under program-files directories.
 * Those directories sit in a static set on WindowsBSKPathReader that the constructor fills from
 * environment variables, so a finder must be built before find is called.
 */
package it.soltaria.bsk;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class WindowsBSKPathFinder {
  
  /**
   * When true, each candidate path is printed before it is checked, and the config reader also
   * prints the uri it found.
   */
  private boolean debug = false;

  /**
   * Environment values are added to the shared static set on every construction; because it is a
   * HashSet, repeated constructions add no duplicate directories.
   */
  public WindowsBSKPathFinder(boolean debug) {
    this.debug = debug;
    
    // cartelle dei programmi locali, usate nella ricerca delle installazioni e-sign
    initLocalProgramPath();    
  }
  
  /**
   * The first existing candidate wins: roots are tried in File.listRoots order and the checks
   * within a root run in fixed order. The reader's type code records which check matched: 0
   * InfoCamere, 2 Main, 3 FirmaFacile, 1 ceedo, 4 e-sign.
   */
  public WindowsBSKPathReader find() {
    File[] allLogicalDrives = null;
    File fCI = null;
    File fOT = null;
    
    allLogicalDrives = File.listRoots();
    for(File volume: allLogicalDrives) {
      // Roots A:\ and B:\ fall into the empty branch and are never probed; the comparison ignores
      // case.
      if(volume.getAbsolutePath().equalsIgnoreCase("A:\\") || volume.getAbsolutePath().equalsIgnoreCase("B:\\")) {
        
      } else {
        // prima controllo "icmenuusb.exe"
        StringBuffer s1 = new StringBuffer();  
        // A root's absolute path already ends in a separator, so for C:\ this builds
        // C:\InfoCamere\icmenuusb.exe.
        s1.append(volume.getAbsolutePath()).append(WindowsBSKPathReader.BSK_FILE_INDEX_DIR).append(File.separator).append(WindowsBSKPathReader.BSK_FILE_INDEX_NAME);
        fCI = new File(s1.toString());
        
        if(debug)
          System.out.println("Check " + fCI.getAbsolutePath());
        
        if (fCI.exists()) {
          // Type stays at its default 0, which getInstallDir treats as the InfoCamere layout.
          return new WindowsBSKPathReader(fCI.getAbsolutePath());
        }
        
        // controllo ARK: "akxscard.dll" nella cartella "Main"
        s1 = new StringBuffer();
        s1.append(volume.getAbsolutePath()).append(WindowsBSKPathReader.ARK_FILE_INDEX_DIR).append(File.separator).append(WindowsBSKPathReader.ARK_FILE_INDEX_NAME);
        fOT = new File(s1.toString());
        
        if(debug)
          System.out.println("Check " + fOT.getAbsolutePath());
        
        if (fOT.exists()) {
          // The library name comes from the default.conf beside the dll and is stored as the
          // sub-library; type 2 lets getInstallDir cut out the Main folder.
          String lib = this.findInfoInConfFile(fOT);
          WindowsBSKPathReader r = new WindowsBSKPathReader(fOT.getAbsolutePath());
          r.setSubLibrary(lib);
          r.setType(2);
          return r;
        }
        
        // terzo controllo la cartella FirmaFacile
        s1 = new StringBuffer();
        s1.append(volume.getAbsolutePath()).append(WindowsBSKPathReader.B4D_FILE_INDEX_DIR).append(File.separator);
        fOT = new File(s1.toString());
        
        if(debug)
          System.out.println("Check " + fOT.getAbsolutePath());
        
        // Only the folder's existence is tested here. find returns whatever findUsedBit4idLib
        // yields, including null, so once a FirmaFacile folder exists no later check or root is
        // tried.
        if (fOT.exists() && fOT.isDirectory()) {
          return this.findUsedBit4idLib(volume);
        }
        
        // quarto controlliamo la aone
        // ceedo\Windows\System32\cmP11.dll
        s1 = new StringBuffer();
        s1.append(volume.getAbsolutePath()).append(WindowsBSKPathReader.AONE_FILE_INDEX_DIR).append(File.separator).append(WindowsBSKPathReader.AONE_FILE_INDEX_NAME);
        fCI = new File(s1.toString());
        
        if(debug)
          System.out.println("Check " + fCI.getAbsolutePath());
        
        if (fCI.exists()) {
          WindowsBSKPathReader r = new WindowsBSKPathReader(fCI.getAbsolutePath());
          r.setType(1);
          return r;
        }
      }
    }
    
    // quinto controlliamo le cartelle e-sign sotto le cartelle dei programmi
    for(String programDir: WindowsBSKPathReader.getWA_CARTA_NOTAI_BASE_DIR()) {
      StringBuffer s1 = new StringBuffer();  
      s1.append(programDir).append(File.separator).append(WindowsBSKPathReader.WA_CARTA_NOTAI_INDEX_DIR).append(File.separator);
      
      File eSignDir = new File(s1.toString());
      
      if(debug)
        System.out.println("Check " + eSignDir.getAbsolutePath());
      
      if(eSignDir.exists()) {
        // The reader holds the directory itself, not a file; type 4 makes getInstallDir list every
        // base directory instead of slicing this path.
        WindowsBSKPathReader r = new WindowsBSKPathReader(eSignDir.getAbsolutePath());
        r.setType(4);
        return r;
      }
    }
    
    return null;
  }
  
  public boolean isDebug() {
    return debug;
  }

  public void setDebug(boolean debug) {
    this.debug = debug;
  }

  /**
   * Derives default.conf's path by replacing the dll name in fOT's path, so D:\Main\akxscard.dll
   * becomes D:\Main\default.conf, and reads its uri property. A uri starting with Oberthur selects
   * ARK_LIB_1 and one starting with ST selects ARK_LIB_2; a missing key reads as the text null and
   * matches neither.
   */
  private String findInfoInConfFile(File fOT) {
    Properties defConf = new Properties();
    
    try {
      try (FileInputStream in = new FileInputStream(fOT.getAbsolutePath().replace(WindowsBSKPathReader.ARK_FILE_INDEX_NAME, WindowsBSKPathReader.ARK_CONF_FILE_NAME))) {
        defConf.load(in);
      }
      
      if (debug)
        System.out.println("keyuri: " + defConf.getProperty("uri", "null"));
      
      if (defConf.getProperty("uri","null").startsWith("Oberthur")) {
          return WindowsBSKPathReader.ARK_LIB_1_FILE_NAME;
      }
      
      if (defConf.getProperty("uri","null").startsWith("ST")) {
        return WindowsBSKPathReader.ARK_LIB_2_FILE_NAME;
      }
      
    } catch (Exception ex) {
      // A failure to open or parse the file is reported only in debug mode and ends in the default
      // library below.
      if (debug) System.out.println("Eccezione lettura default.conf: " + ex.getMessage());
    }
    
    // Printed whether or not debug is on, both when no prefix matched and after an exception.
    System.out.println("Il file default.conf non contiene informazioni sulla libreria. Uso default");
    return WindowsBSKPathReader.ARK_LIB_2_FILE_NAME;
  }
    
  /**
   * Tries the new middleware layout first, then the FirmaFacile libraries in the order xpki, cpki,
   * ipki; each one must exist as a file.
   */
  private WindowsBSKPathReader findUsedBit4idLib(File volume) {
    // One builder is reused for all four candidates and emptied with setLength(0) before each.
    StringBuilder s2 = new StringBuilder();
    
    WindowsBSKPathReader r;
    File fOT = null;
    
    // nuova
    s2.append(volume.getAbsolutePath()).append(WindowsBSKPathReader.B4D_NEW_FILE_INDEX_DIR).append(File.separator).append(WindowsBSKPathReader.B4D_FILE_INDEX_NAME_1);
    // The first candidate is volume\system\win32\middleware\bit4xpki.dll; its sub-path records
    // that layout so getInstallDir returns it for type 3.
    fOT = new File(s2.toString());
    
    if(debug)
      System.out.println("Check " + fOT.getAbsolutePath());
    
    if (fOT.exists() && fOT.isFile()) {
      r = new WindowsBSKPathReader(fOT.getAbsolutePath());
      r.setSubPath(WindowsBSKPathReader.B4D_NEW_FILE_INDEX_DIR);
      r.setSubLibrary(WindowsBSKPathReader.B4D_FILE_INDEX_NAME_1);
      r.setType(3);
      return r;
    }

    s2.setLength(0);
    s2.append(volume.getAbsolutePath()).append(WindowsBSKPathReader.B4D_FILE_INDEX_DIR).append(File.separator).append(WindowsBSKPathReader.B4D_FILE_INDEX_NAME_1);
    fOT = new File(s2.toString());
    
    if(debug)
      System.out.println("Check " + fOT.getAbsolutePath());
    
    if (fOT.exists() && fOT.isFile()) {
      r = new WindowsBSKPathReader(fOT.getAbsolutePath());
      r.setSubLibrary(WindowsBSKPathReader.B4D_FILE_INDEX_NAME_1);
      r.setSubPath(WindowsBSKPathReader.B4D_FILE_INDEX_DIR);
      r.setType(3);
      return r;
    }

    // vecchia
    s2.setLength(0);
    s2.append(volume.getAbsolutePath()).append(WindowsBSKPathReader.B4D_FILE_INDEX_DIR).append(File.separator).append(WindowsBSKPathReader.B4D_FILE_INDEX_NAME_2);
    fOT = new File(s2.toString());
    
    if(debug)
      System.out.println("Check " + fOT.getAbsolutePath());
    
    if (fOT.exists() && fOT.isFile()) {
      r = new WindowsBSKPathReader(fOT.getAbsolutePath());
      r.setSubPath(WindowsBSKPathReader.B4D_FILE_INDEX_DIR);
      r.setSubLibrary(WindowsBSKPathReader.B4D_FILE_INDEX_NAME_2);
      r.setType(3);
      return r;
    }

    s2.setLength(0);
    s2.append(volume.getAbsolutePath()).append(WindowsBSKPathReader.B4D_FILE_INDEX_DIR).append(File.separator).append(WindowsBSKPathReader.B4D_FILE_INDEX_NAME_3);
    fOT = new File(s2.toString());
    
    if(debug)
      System.out.println("Check " + fOT.getAbsolutePath());
    
    if (fOT.exists() && fOT.isFile()) {
      r = new WindowsBSKPathReader(fOT.getAbsolutePath());
      r.setSubPath(WindowsBSKPathReader.B4D_FILE_INDEX_DIR);
      r.setSubLibrary(WindowsBSKPathReader.B4D_FILE_INDEX_NAME_3);
      r.setType(3);
      return r;
    }

    
    // Reached when none of the four dll paths exists as a regular file.
    return null;
    
  }
  
  /**
   * Takes every environment variable whose name starts with ProgramFiles or ProgramW6432, such as
   * ProgramFiles(x86), and adds its value to the shared base-directory set. Two names holding the
   * same directory collapse into one entry.
   */
  private void initLocalProgramPath() {
    Map<String, String> env = new HashMap<>(System.getenv());
    
    for(String s: env.keySet()) {
      // controllo i prefissi chiave
      if(s.startsWith("ProgramFiles") || s.startsWith("ProgramW6432")) {
        WindowsBSKPathReader.getWA_CARTA_NOTAI_BASE_DIR().add(env.get(s));
      }
    }
  }
}
