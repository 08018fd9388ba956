/*
 * RMS record comparator that reads a UTF string from the same offset and length in both records
 * and orders the records by String.compareTo.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordComparator;

class RecordStringComparator implements RecordComparator {
   private int offset;
   private int length;
   private int order;
   private final RmsSqlEngine store;

   public RecordStringComparator(RmsSqlEngine engine, int offset, int length, int order) {
      this.store = engine;
      this.order = 2;
      this.offset = offset;
      this.length = length;
      this.order = order;
   }

   public RecordStringComparator(RmsSqlEngine engine, int offset, int length) {
      this(engine, offset, length, 2);
   }

   public int compare(byte[] b1, byte[] b2) {
      ByteArrayInputStream bIn1 = null;
      ByteArrayInputStream bIn2 = null;

      try {
         bIn1 = new ByteArrayInputStream(b1, this.offset, this.length);
         DataInputStream dIn1 = new DataInputStream(bIn1);
         bIn2 = new ByteArrayInputStream(b2, this.offset, this.length);
         DataInputStream dIn2 = new DataInputStream(bIn2);
         String s1 = dIn1.readUTF();
         String s2 = dIn2.readUTF();
         // Order 2 sorts ascending, so s1 before s2 gives -1, RecordComparator.PRECEDES. Any other
         // order value swaps -1 and 1 to sort descending.
         if(s1.compareTo(s2) < 0) {
            return this.order == 2?-1:1;
         } else {
            return s1.compareTo(s2) == 0?0:(this.order != 2?-1:1);
         }
      } catch (Exception e) {
         e.printStackTrace();
         // A read failure counts as equal, returning 0, EQUIVALENT.
         return 0;
      }
   }
}
