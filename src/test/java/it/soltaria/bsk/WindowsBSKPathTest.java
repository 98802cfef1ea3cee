/*
 * Checks two things: that WindowsBSKPathFinder detects an e-sign folder created under
 * ProgramFiles, and that WindowsBSKPathReader splits a library path into drive letter and install
 * folder according to its type and sub-path.
 */
package it.soltaria.bsk;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

public class WindowsBSKPathTest {

  private static final String S = File.separator;

  @Test
  public void findsTheESignFolderUnderProgramFiles() {
    // Needs the ProgramFiles environment variable; the folder is created on disk and is still
    // there after the test.
    File main = new File(System.getenv("ProgramFiles"), "notartel s.p.a" + S + "e-sign" + S + "main");
    main.mkdirs();

    WindowsBSKPathReader reader = new WindowsBSKPathFinder(false).find();

    assertEquals(4, reader.getType());
    // The expected install dir ends with a semicolon after the index folder.
    assertEquals(System.getenv("ProgramFiles") + WindowsBSKPathReader.WA_CARTA_NOTAI_INDEX_DIR + ";",
        reader.getInstallDir());
  }

  @Test
  public void readerSplitsDriveAndInstallDirByType() {
    // Even without setType, the reader gives the drive letter before the colon and the first
    // folder as install dir.
    WindowsBSKPathReader reader = new WindowsBSKPathReader("C:" + S + "InfoCamere" + S + "icmenuusb.exe");
    assertEquals("C", reader.getDrive());
    assertEquals("InfoCamere", reader.getInstallDir());

    reader = new WindowsBSKPathReader("D:" + S + WindowsBSKPathReader.AONE_FILE_INDEX_DIR + S + "cmP11.dll");
    reader.setType(1);
    assertEquals("D", reader.getDrive());
    assertEquals(WindowsBSKPathReader.AONE_FILE_INDEX_DIR, reader.getInstallDir());

    reader = new WindowsBSKPathReader("E:" + S + "Main" + S + "akxscard.dll");
    reader.setType(2);
    assertEquals("Main", reader.getInstallDir());

    reader = new WindowsBSKPathReader("F:" + S + WindowsBSKPathReader.B4D_FILE_INDEX_DIR + S + "bit4xpki.dll");
    reader.setSubPath(WindowsBSKPathReader.B4D_FILE_INDEX_DIR);
    reader.setType(3);
    assertEquals(WindowsBSKPathReader.B4D_FILE_INDEX_DIR, reader.getInstallDir());

    // A path with no drive gives an empty drive and the whole path as install dir.
    reader = new WindowsBSKPathReader(S + "opt" + S + "card" + S + "libcard.so");
    assertEquals("", reader.getDrive());
    assertEquals(S + "opt" + S + "card" + S + "libcard.so", reader.getInstallDir());
  }
}
