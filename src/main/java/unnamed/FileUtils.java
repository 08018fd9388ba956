package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public class FileUtils {
   public static long fileSize(String filePath) {
      FileConnection fc = null;
      long size = 0L;

      try {
         if(filePath.indexOf("file:///") < 0) {
            filePath = "file:///" + filePath;
         }

         fc = (FileConnection)Connector.open(filePath, Connector.READ);
         if(!fc.exists()) {
            // A missing file reports size 0, the same as an empty file.
            return 0L;
         }

         size = fc.fileSize();
      } catch (IOException e) {
         throw rethrow(e);
      } finally {
         if(fc != null) {
            closeQuietly(fc);
            fc = null;
         }

      }

      return size;
   }

   public static InputStream openRead(String filePath) {
      InputStream in = null;
      FileConnection fc = null;

      try {
         if(filePath.indexOf("file:///") < 0) {
            filePath = "file:///" + filePath;
         }

         fc = (FileConnection)Connector.open(filePath, Connector.READ);
         if(!fc.exists()) {
            // A missing file gives null rather than an exception, so callers must check the
            // result.
            return null;
         }

         in = fc.openInputStream();
      } catch (IOException e) {
         throw rethrow(e);
      } finally {
         if(fc != null) {
            closeQuietly(fc);
            fc = null;
         }

      }

      return in;
   }

   public static final boolean fileExists(String url) {
      FileConnection conn = null;
      boolean exists = false;

      try {
         try {
            if(url.indexOf("file:///") < 0) {
               url = "file:///" + url;
            }

            conn = (FileConnection)Connector.open(url, Connector.READ);
            if(!conn.exists()) {
               // The finally block still closes the connection on this early return.
               return false;
            }

            exists = true;
         } catch (IOException e) {
            throw rethrow(e);
         }
      } finally {
         if(conn != null) {
            closeQuietly(conn);
            conn = null;
         }

      }

      return exists;
   }

   public static void createDirectory(String url) {
      FileConnection conn = null;

      try {
         try {
            if(url.indexOf("file:///") < 0) {
               url = "file:///" + url;
            }

            // Directory URLs must end in a slash; a path ending in either a slash or a backslash
            // is left as is.
            if(!url.endsWith("/") && !url.endsWith("\\")) {
               url = url + "/";
            }

            conn = (FileConnection)Connector.open(url, Connector.READ_WRITE);
            if(!conn.exists()) {
               // An existing directory is left alone, so a second call does nothing.
               conn.mkdir();
            }
         } catch (IOException e) {
            throw rethrow(e);
         }
      } finally {
         if(conn != null) {
            closeQuietly(conn);
            conn = null;
         }

      }

   }

   public static void deleteDirectory(String url) {
      FileConnection conn = null;

      try {
         try {
            if(url.indexOf("file:///") < 0) {
               url = "file:///" + url;
            }

            if(!url.endsWith("/") && !url.endsWith("\\")) {
               url = url + "/";
            }

            // Children are removed first because a directory must be empty before delete()
            // succeeds.
            deleteContents(url);
            conn = (FileConnection)Connector.open(url, Connector.READ_WRITE);
            conn.delete();
         } catch (IOException e) {
            throw rethrow(e);
         }
      } finally {
         if(conn != null) {
            closeQuietly(conn);
            conn = null;
         }

      }

   }

   public static void deleteContents(String url) {
      FileConnection conn = null;

      try {
         try {
            if(url.indexOf("file:///") < 0) {
               url = "file:///" + url;
            }

            if(!url.endsWith("/") && !url.endsWith("\\")) {
               url = url + "/";
            }

            conn = (FileConnection)Connector.open(url, Connector.READ);
            // list() yields child names relative to this directory, with directory names ending in
            // a slash, so url + aFileName forms the child path directly.
            Enumeration e = conn.list();

            while(e.hasMoreElements()) {
               String aFileName = (String)e.nextElement();
               FileConnection fileConnection = null;

               try {
                  fileConnection = (FileConnection)Connector.open(url + aFileName, Connector.READ_WRITE);
                  if(fileConnection.isDirectory()) {
                     // Recursion empties a subdirectory, depth first, before the delete below
                     // removes it.
                     deleteContents(url + aFileName);
                  }

                  // Each child gets its own connection, which the inner finally closes even when
                  // delete fails.
                  fileConnection.delete();
               } finally {
                  if(fileConnection != null) {
                     closeQuietly(fileConnection);
                     fileConnection = null;
                  }

               }
            }
         } catch (IOException ex) {
            throw rethrow(ex);
         }
      } finally {
         if(conn != null) {
            closeQuietly(conn);
            conn = null;
         }

      }

   }

   public static void createFile(String url) {
      FileConnection conn = null;

      try {
         try {
            if(url.indexOf("file:///") < 0) {
               url = "file:///" + url;
            }

            conn = (FileConnection)Connector.open(url, Connector.READ_WRITE);
            // There is no exists() check here, so a failure from create() on an existing file
            // reaches the caller.
            conn.create();
         } catch (IOException e) {
            throw rethrow(e);
         }
      } finally {
         if(conn != null) {
            closeQuietly(conn);
            conn = null;
         }

      }

   }

   public static void deleteFile(String url) {
      FileConnection conn = null;

      try {
         try {
            if(url.indexOf("file:///") < 0) {
               url = "file:///" + url;
            }

            conn = (FileConnection)Connector.open(url, Connector.READ_WRITE);
            // Deleting a missing file does nothing.
            if(conn.exists()) {
               conn.delete();
            }
         } catch (IOException e) {
            throw rethrow(e);
         }
      } finally {
         if(conn != null) {
            closeQuietly(conn);
            conn = null;
         }

      }

   }

   public static void rename(String url, String name) {
      FileConnection conn = null;

      try {
         try {
            if(url.indexOf("file:///") < 0) {
               url = "file:///" + url;
            }

            conn = (FileConnection)Connector.open(url, Connector.READ_WRITE);
            if(conn.exists()) {
               // name is the new name within the same directory; a missing file is skipped without
               // error.
               conn.rename(name);
            }
         } catch (IOException e) {
            e.printStackTrace();
            throw rethrow(e);
         }
      } finally {
         if(conn != null) {
            closeQuietly(conn);
            conn = null;
         }

      }

   }

   public static OutputStream openWrite(String url) {
      FileConnection conn = null;
      OutputStream out = null;

      try {
         try {
            if(url.indexOf("file:///") < 0) {
               url = "file:///" + url;
            }

            conn = (FileConnection)Connector.open(url, Connector.READ_WRITE);
            // url already carries the prefix here, so fileExists opens it again without doubling
            // the prefix.
            if(!fileExists(url)) {
               conn.create();
            }

            // Opening at the current size appends: an existing file keeps its contents, and a
            // newly created one starts at offset 0.
            out = conn.openOutputStream(conn.fileSize());
         } catch (IOException e) {
            throw rethrow(e);
         }
      } finally {
         if(conn != null) {
            closeQuietly(conn);
            conn = null;
         }

      }

      return out;
   }

   public static void closeQuietly(FileConnection fileConnection) {
      try {
         // Any IOException from close is dropped, so cleanup in finally blocks cannot replace the
         // original exception.
         fileConnection.close();
      } catch (IOException e) {
      }

   }

   /**
    * Same prefix rule as the file methods, for callers that build URLs themselves.
    */
   public static String toFileUrl(String filename) {
      if(filename.indexOf("file:///") < 0) {
         filename = "file:///" + filename;
      }

      return filename;
   }

   public static boolean hasFreeSpace(String path, long required) {
      FileConnection fc = null;
      boolean fit = false;

      try {
         fc = (FileConnection)Connector.open("file:///" + path, Connector.READ_WRITE);
         long free = fc.totalSize() - fc.usedSize();
         // The comparison is strict: with totalSize 1000, usedSize 600 and required 400, free is
         // 400 and the result is false.
         if(free > required) {
            fit = true;
         }

         fc.close();
         fc = null;
      } catch (Exception e) {
         e.printStackTrace();
         // Any failure, including a missing path, reports no space.
         return false;
      } finally {
         try {
            if(fc != null) {
               fc.close();
               fc = null;
            }
         } catch (Exception e) {
            e.printStackTrace();
         }

      }

      return fit;
   }

   // Throws a checked exception without declaring it on the caller
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      // Call sites write throw rethrow(e) so the compiler sees the branch end; the cast throws
      // before any value is returned.
      throw (T) thrown;
   }
}
