/*
 * RMS record filter that accepts a record only when every listed byte range holds its expected UTF
 * string.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.rms.RecordFilter;

class RecordKeyFilter implements RecordFilter {
   private int[][] ranges;
   String[] expectedKeys;
   private final RmsSqlEngine store;

   public RecordKeyFilter(RmsSqlEngine engine, int[][] ranges, String[] expectedKeys) {
      this.store = engine;
      this.ranges = ranges;
      this.expectedKeys = expectedKeys;
   }

   public boolean matches(byte[] candidate) {
      ByteArrayInputStream bIn = null;

      try {
         // Each ranges[i] is {offset, length} into the record and pairs with expectedKeys[i]; an
         // empty ranges array accepts every record.
         for(int i = 0; i < this.ranges.length; ++i) {
            bIn = new ByteArrayInputStream(candidate, this.ranges[i][0], this.ranges[i][1]);
            DataInputStream dIn = new DataInputStream(bIn);
            String value = dIn.readUTF();
            if(!value.equals(this.expectedKeys[i])) {
               return false;
            }

            dIn.close();
            dIn = null;
            bIn.close();
            bIn = null;
         }
      } catch (IOException e) {
         // A range that cannot be read as UTF rejects the record.
         e.printStackTrace();
         return false;
      }

      return true;
   }
}
