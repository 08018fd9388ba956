/*
 * Exercises RmsSqlEngine's create, insert, update, select and drop statements against an in-memory
 * record store. The store is installed once by putting a dynamic proxy in place of the emulator
 * behind MIDletBridge. Each test builds its own table and reads values back through rows(), which
 * walks a RecordReader and collects one field per row.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.util.MemoryRecordStoreManager;

/** The RMS tables that config, user, msgpop and the download centre keep their rows in (RmsSqlEngine), on RMS in memory. */
public class RmsSqlEngineTest {

	@BeforeClass
	public static void rmsInMemory() {
		MemoryRecordStoreManager rms = new MemoryRecordStoreManager();
		// The proxy answers only getRecordStoreManager, returning the in-memory manager; every
		// other emulator method returns null.
		MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(),
				new Class<?>[] { MicroEmulator.class }, (p, m, a) -> m.getName().equals("getRecordStoreManager") ? rms : null));
	}

	/** One field of each row the query returns, in order. */
	static String rows(String sql, String field) {
		// getInstance is shared by all tests, and the record store lives for the whole class. That
		// is why each test uses a table name of its own.
		RecordReader reader = RmsSqlEngine.getInstance().query(sql);
		List<String> values = new ArrayList<>();
		while (reader.hasNext()) {
			reader.next();
			values.add(reader.readField(field));
		}
		// Gives List's own format, for example "[B2, B1]".
		return values.toString();
	}

	@Test
	public void valuesKeepTheirCaseAndFieldNamesAndKeywordsMatchInAnyCase() {
		RmsSqlEngine engine = RmsSqlEngine.getInstance();
		engine.createTable("create Books (bookId string 20,title string 40,url string 60)");
		engine.insert("insert Books fields (bookId,title,url) values (B1,Alpha,http://Host/a)", null);
		// The returned record id is what updateRecord targets later.
		int second = engine.insert("insert Books fields (bookId,title,url) values (B2,beta,http://host/b)", null);
		engine.update("update Books fields (title) values (Gamma) where bookId=B1");
		// The update has no where clause; the record id alone chooses the row.
		engine.updateRecord("update Books fields (url) values (http://Host/B?Id=X)", second);
		assertEquals("[Gamma]", rows("select Books where bookId=B1", "title"));
		assertEquals("[http://Host/B?Id=X]", rows("select Books where bookId=B2 and title=beta", "url"));
		// "bookid" is asked in lower case although the table was created with bookId. DESC puts B2
		// before B1.
		assertEquals("[B2, B1]", rows("select Books order by bookId DESC", "bookid"));
	}

	@Test
	public void aDroppedTableCanBeCreatedAgain() {
		RmsSqlEngine engine = RmsSqlEngine.getInstance();
		engine.createTable("create notes (name string 20)");
		engine.insert("insert notes fields (name) values (a)", null);
		// Once dropped, the table name is free again. The new table has two fields and reads back
		// the new one.
		engine.dropTable("notes");
		assertFalse(engine.tableExists("notes"));
		engine.createTable("create notes (name string 20,value string 20)");
		engine.insert("insert notes fields (name,value) values (b,c)", null);
		assertEquals("[c]", rows("select notes", "value"));
	}

	@Test
	public void aValueLongerThanItsFieldIsCutAndTheRowStillReads() {
		RmsSqlEngine engine = RmsSqlEngine.getInstance();
		engine.createTable("create counters (name string 12,value long)"); // an unsized field takes 10 bytes; a Chinese character 3
		// The 24-byte name exceeds its 12-byte field, and the 14-digit number exceeds the 10 bytes
		// of an unsized field.
		int id = engine.insert("insert counters fields (name,value) values (三国演义三国演义,12345678901234)", null);
		// The name reads back as its first three characters, and the long as its first eight
		// digits.
		assertEquals("[三国演]", rows("select counters", "name"));
		assertEquals("[12345678]", rows("select counters", "value"));
		// An update is cut in the same way as an insert.
		engine.updateRecord("update counters fields (value) values (98765432109876)", id);
		assertEquals("[98765432]", rows("select counters", "value"));
	}
}
