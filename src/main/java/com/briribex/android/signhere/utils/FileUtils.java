package com.briribex.android.signhere.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class FileUtils {
  /**
   * Reads the whole file into memory; returns null if it cannot be opened or read, since errors
   * are only logged.
   */
  public static byte[] getByteArray(String imagePath) {
    FileInputStream in = null;
    ByteArrayOutputStream byteStream = null;
    byte[] byteArray = null;

    try {
      in = new FileInputStream(imagePath);
      byteStream = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      int n = 0;
      // read returns -1 only at end of stream; n may be less than 4096, so only the first n bytes
      // are copied.
      while ((n = in.read(buffer, 0, buffer.length)) != -1)
        byteStream.write(buffer, 0, n);

      byteStream.flush();
      byteArray = byteStream.toByteArray();
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      if (in != null) {
        try {
          in.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
      if (byteStream != null) {
        try {
          byteStream.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    return byteArray;
  }

  /**
   * Get filename of a file
   * @param file The file
   * @return The filename, or null if the file is null
   */
  public static String getFileName(File file) {
    if (file == null)
      return null;
    return getFileName(file.getAbsolutePath());
  }

  /**
   * Get filename of a file path
   * e.g., input: /sdcard/test.txt output: test.txt
   * @param filePath The file path
   * @return The filename
   */
  public static String getFileName(String filePath) {
    // Null, empty or all-whitespace input is returned unchanged, so null stays null.
    if (isSpace(filePath))
      return filePath;
    int lastSep = filePath.lastIndexOf(File.separator);
    // Without a separator the whole path is the name; a trailing separator yields an empty string.
    return lastSep == -1 ? filePath : filePath.substring(lastSep + 1);
  }

  /**
   * Get filename without extensions of a file path
   * e.g., input: test.txt output: test
   * @param filePath The file path
   * @return The filename without extensions
   */
  public static String getFileNameNoExtension(String filePath) {
    if (isSpace(filePath))
      return filePath;

    // The dot search covers the whole path, so a dot in a directory name is found too.
    int lastPoi = filePath.lastIndexOf('.');
    int lastSep = filePath.lastIndexOf(File.separator);
    if (lastSep == -1)
      return (lastPoi == -1 ? filePath : filePath.substring(0, lastPoi));
    // When the last dot comes before the last separator, it belongs to a directory, e.g. "/a.b/c"
    // gives "c".
    if (lastPoi == -1 || lastSep > lastPoi)
      return filePath.substring(lastSep + 1);
    return filePath.substring(lastSep + 1, lastPoi);
  }

  /**
   * True for null, empty or whitespace-only strings.
   */
  private static boolean isSpace(String s) {
    if (s == null)
      return true;
    for (int i = 0, len = s.length(); i < len; ++i) {
      if (!Character.isWhitespace(s.charAt(i)))
        return false;
    }
    return true;
  }

  /**
   * Get the format of the file
   * @param fileName The file name
   * @return The format String of the file
   */
  public static String getFileFormat(String fileName){
    // With no dot, point is -1 and the whole name is returned lowercased, e.g. "readme" gives
    // "readme"; "a.PDF" gives "pdf".
    int point = fileName.lastIndexOf(".");
    return fileName.substring(point + 1).toLowerCase();
  }

  /**
   * Strips every "/" and appends ".pdf" unless the name already ends in a pdf extension, e.g.
   * "x/y.doc" becomes "xy.doc.pdf".
   */
  public static String getFileNameTemp(String fileName) {
    String tempFileName = fileName.replaceAll("/", "");
    String format = getFileFormat(tempFileName);
    if (!format.toLowerCase().equals("pdf")) {
      tempFileName = tempFileName + ".pdf";
    }
    return tempFileName;
  }

  public static String getAttachFileName(String fileName) {
    String postfix = "_attach.pdf";
    String format = getFileFormat(fileName);
    String attachName;
    // A pdf name loses its extension before the postfix, e.g. "a.pdf" becomes "a_attach.pdf";
    // other names keep theirs, "a.png" becomes "a.png_attach.pdf".
    if (format.toLowerCase().equals("pdf")) {
      attachName = getFileNameNoExtension(fileName) + postfix;
    } else {
      attachName = fileName + postfix;
    }
    return attachName;

  }

    /**
     * @param path the absolute path of file
     * @return true if the file exists
     */
  public static boolean isFileExist(String path) {
    File file = null;
    try {
      // A null path makes the File constructor throw; that is caught, and false is returned.
      file = new File(path);
    } catch (Exception e) {
      e.printStackTrace();
    }

    return file != null && file.exists();
  }

  /**
   * Replaces the characters a file name may not hold (backslash, / : * ? " < > |) with "_".
   */
  public static String getValidName(String name) {
    return name.replaceAll("[\\\\/:*?\"<>|]", "_");
  }
}
