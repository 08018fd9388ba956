/*
 * Maps a small SQL-like command language onto MIDP record stores, through a single engine object
 * that getInstance creates once. The static tableIndex maps each table name to the id of its
 * structure record. The constructor fills it, createTable reloads it and dropTable removes from
 * it, and every public operation checks it first. createTable turns the column list into fixed
 * byte ranges and stores them as a structure record (UTF name, int field count, int row size, then
 * a name/offset/length triple per column). insert, update and updateRecord encode each value as a
 * length-prefixed UTF string, shorten it to its column with fitField, and write it at the column
 * offset of a fixed-size row. query builds a filter and comparator from the same offsets and
 * returns the matching rows, each prefixed with its record id, in a RecordReader.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * RecordStore的sql式操作封装 <BR>
 * 实现了表的创建、删除和记录的插入、删除、查询、更新等操作 <br>
 * 表结构存放在TABLE_MAP仓库中，二进制数据存放在"表名_BINARY_STORE"仓库中 <br>
 * <br>
 * 支持以下类型的sql语句 <br>
 * create: create UserList (userId long,name varchar 64)<br>
 * insert: insert UserList fields (userId,name,file) values (10000,user,%#%)<br>
 * 值为'%#%'的字段保存关联的二进制数据记录id <br>
 * query: select UserList where name=user and userId=10000 order by name desc<br>
 * 只支持以and连接的where条件<br>
 * update: update UserList fields (name) values (user) where userId=10000<br>
 * 只支持单一的where条件<br>
 */
public class RmsSqlEngine
{

    // 惟一的实例对象
    private static RmsSqlEngine instance = null;

    // 存储表结构的rms仓库
    private static String tableMapName = "TABLE_MAP";

    // 二进制数据标注的后缀名称
    public static String binarySuffix = "BINARY_STORE";

    // 表名到表结构记录id的映射
    private static Hashtable tableIndex;

    // 私有的构造函数，避免外部初始化
    private RmsSqlEngine()
    {

        // A failure in loadTableIndex is only printed, so the instance is still created.
        // tableIndex is assigned before the store is opened, so it exists afterwards but may hold
        // only the tables read before the failure.
        try
        {
            // 初始化映射表
            loadTableIndex();
        }
        catch (ResponseException e)
        {
            e.printStackTrace();
        }
    }

    public static RmsSqlEngine getInstance()
    {
        // The first caller builds the single instance, and with it the table index. Every later
        // call returns that same object.
        if (instance == null)
            instance = new RmsSqlEngine();
        return instance;
    }

    /**
     * 加载表的索引
     */
    private void loadTableIndex() throws ResponseException
    {
        // Opens TABLE_MAP with create set to true, so on first use an empty store is made and the
        // index stays empty. Each record's leading UTF string is taken as a table name and mapped
        // to that record's id.
        RecordStore recordStore = null;
        try
        {
            // 初始化并加载RecordStore快速索引
            if (tableIndex == null)
                tableIndex = new Hashtable();

            // 打开表映射存储仓库
            recordStore = RecordStore.openRecordStore(tableMapName, true);

            // 迭代记录
            RecordEnumeration recordEnum = recordStore.enumerateRecords(null, null, false);
            Integer recordId;
            byte[] recordRead;
            DataInputStream dis;
            ByteArrayInputStream bais;
            String tableName;
            // The enumeration has no comparator, so its order is unspecified. If two structure
            // records carry the same name, whichever is met first keeps its id, because entries
            // are only added and never replaced.
            while (recordEnum.hasNextElement())
            {
                recordId = new Integer(recordEnum.nextRecordId());
                recordRead = recordStore.getRecord(recordId.intValue());
                bais = new ByteArrayInputStream(recordRead);
                dis = new DataInputStream(bais);
                // Only the name at the start is decoded here; the rest of the structure record is
                // read later from getTableStructure's bytes.
                tableName = dis.readUTF();
                if (!tableIndex.containsKey(tableName))
                    tableIndex.put(tableName, recordId);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Any failure, including a record whose first bytes are not a valid UTF string,
            // becomes one ResponseException. Entries added before the failure stay in tableIndex.
            throw new ResponseException("初始化映射表失败");
        }
        finally
        {
            // The store is closed on every path. An exception thrown by the close replaces any
            // exception thrown in the try block.
            if (recordStore != null)
                try
                {
                    recordStore.closeRecordStore();
                }
                catch (javax.microedition.rms.RecordStoreException e)
                {
                    throw new ResponseException(e.getMessage());
                }
        }
    }

    /**
     * 创建一个一般的记录存储 <br>
     * 
     * @param sql
     *        sql的表现格式例如:create Field (age int,name varchar 32)<br>
     * @throws ResponseException
     */
    public synchronized void createTable(String sql) throws ResponseException
    {

        // 到达表名起点
        int index = 0;
        // Keyword positions are searched in the lowercased copy and then applied to originalSql.
        // The table name therefore keeps the caller's case, while the column list comes from the
        // lowercased copy, so column names are stored in lower case.
        int start = 0;
        int end = 0;
        String originalSql = sql;
        sql = sql.toLowerCase();
        // The +7 skips the word create and the one character after it. The name runs up to the
        // first '(' and is trimmed, so extra spaces are harmless.
        index = sql.indexOf("create") + 7;

        // 到达表名定义字段的后缀标识
        start = sql.indexOf("(");

        // 截取出表名
        String tableName = originalSql.substring(index, start).trim();

        // 检查该表是否已经存在
        if (tableExists(tableName.trim()))
            throw new ResponseException("要创建的表" + tableName + "已存在");

        // 到达字段定义起点
        start++;
        // 到达字段定义终点
        end = sql.indexOf(")");
        // Only the text up to the first ')' is parsed, so a column length must be written without
        // parentheses. Example: 'create UserList (userId long,name varchar 64)' leaves 'userid
        // long,name varchar 64'.
        sql = sql.substring(start, end).trim();

        String field;
        String fieldName;
        String fieldType;
        int leng;

        // 声明一个hash容器存储所有字段声明
        Hashtable fieldsContainer = new Hashtable();
        // Splits the list on commas and cuts each piece at its first space into name and type, so
        // every column needs a type word. A repeated column name overwrites the earlier Hashtable
        // entry, leaving a single column.
        do
        {
            leng = 0;
            start = sql.indexOf(",");
            if (start < 0)
                break;
            field = sql.substring(0, start);
            sql = sql.substring(start + 1);

            index = field.indexOf(" ");
            fieldName = field.substring(0, index).trim();
            fieldType = field.substring(index).trim();

            fieldsContainer.put(fieldName, fieldType);

        }
        while (true);

        // 加上剩下的一个
        index = sql.indexOf(" ");
        // The text after the last comma is the final column. With a single column the loop breaks
        // at once and only this step runs.
        fieldName = sql.substring(0, index).trim();
        fieldType = sql.substring(index).trim();

        fieldsContainer.put(fieldName, fieldType);
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;
        RecordStore recordStore = null;
        try
        {
            // Offsets are handed out in the Hashtable's key order, which is unspecified, so column
            // order in a row need not follow the statement. Every reader in this class locates
            // columns by their stored offsets, never by position.
            Enumeration enumeration = fieldsContainer.keys();
            int prePosition = 0;

            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            dos.writeUTF(tableName);
            // The header is written in this order: UTF name, field count, row size. insert, query,
            // update, updateRecord and hasField all read it back in the same order before the
            // per-column triples.
            int fieldCount = fieldsContainer.size();
            int recordSize = 0;

            // 写入字段数目
            dos.writeInt(fieldCount);

            // 预计算记录的总长度
            Enumeration elements = fieldsContainer.elements();
            // The first pass computes the row size for the header. A type containing a space ends
            // with a byte length, which is raised to at least 4; a type without a space gets 10.
            // Example: 'userid long' gives 10 and 'name varchar 64' gives 64, so each row is 74
            // bytes.
            while (elements.hasMoreElements())
            {
                fieldType = (String) elements.nextElement();
                index = fieldType.indexOf(" ");
                if (index > 0)
                {
                    leng = Integer.parseInt(fieldType.substring(index).trim());
                    // 字段长度最少为4
                    if (leng < 4)
                        leng = 4;
                    recordSize += leng;
                }
                else
                {
                    // 未指定长度的字段默认占用10个byte
                    recordSize += 10;
                }
            }
            dos.writeInt(recordSize);

            // The second pass applies the same length rule, so each column's offset is the running
            // sum of the lengths before it. With the example above, userid and name get offsets 0
            // and 10, or 64 and 0, depending on enumeration order.
            while (enumeration.hasMoreElements())
            {

                // 根据字段属性赋予字段长度
                fieldName = (String) enumeration.nextElement();
                fieldType = (String) fieldsContainer.get(fieldName);

                // 预定长度
                leng = 0;
                index = fieldType.indexOf(" ");
                if (index > 0)
                {
                    leng = Integer.parseInt(fieldType.substring(index).trim());
                    // 字段长度最少为4
                    if (leng < 4)
                        leng = 4;
                }
                else
                {
                    // 未指定长度的字段默认占用10个byte
                    leng = 10;
                }

                // 在索引文件头部写入字段结构的存放偏移和预定长度
                dos.writeUTF(fieldName);
                dos.writeInt(prePosition);
                dos.writeInt(leng);

                // 修正偏移
                prePosition += leng;
                recordSize += leng;
            }

            // The structure record is appended only after every column has been parsed, so a bad
            // length leaves TABLE_MAP unchanged. The table's own data store is not created here;
            // insert, query and the update methods open it with create set to true.
            byte[] mapData = baos.toByteArray();
            recordStore = RecordStore.openRecordStore(tableMapName, true);

            recordStore.addRecord(mapData, 0, mapData.length);

        }
        catch (Exception e)
        {
            // Any failure, such as a non-numeric length from parseInt, is rethrown with its
            // message only. In that case the index reload after the finally block does not run.
            throw new ResponseException(e.getMessage());
        }
        finally
        {
            if (recordStore != null)
                try
                {
                    recordStore.closeRecordStore();
                }
                catch (javax.microedition.rms.RecordStoreException e)
                {
                    throw new ResponseException(e.getMessage());
                }
            if (dos != null)
                try
                {
                    dos.close();
                    dos = null;
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            if (baos != null)
                try
                {
                    baos.close();
                    baos = null;
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
        }
        // 重新检索表映射仓库的索引
        loadTableIndex();
    }

    /**
     * 删除一个表及其二进制数据存储 <br>
     * 
     * @param tableName
     *        表名<br>
     * @throws ResponseException
     */
    public synchronized void dropTable(String tableName) throws ResponseException
    {

        // The name is matched exactly as given, case included. The data store deleted is the one
        // named exactly tableName, the same name insert opens.
        if (tableName == null || tableName.trim().length() == 0)
            throw new ResponseException("要清空的表名不能为空");
        // 检查该表是否已经存在
        if (!tableExists(tableName.trim()))
            throw new ResponseException("要清空的表不存在");
        // Removes things in a fixed order: data store, then binary store, then the structure
        // record and index entry. If deleting the data store throws, nothing after it runs and the
        // table stays registered.
        try
        {
            // 删除table
            RecordStore.deleteRecordStore(tableName);
            // Any error while deleting the binary store is ignored, not only a missing store.
            try
            {
                // 删除二进制数据库
                RecordStore.deleteRecordStore(tableName + "_" + binarySuffix);
            }
            catch (Exception e)
            {
                // 二进制数据库不存在直接跳过
            }
            // 删除表结构记录及其索引，表名可再次创建
            RecordStore recordStore = RecordStore.openRecordStore(tableMapName, true);
            // The lookup relies on tableExists having found the name above. Once the name is
            // removed from both TABLE_MAP and tableIndex, tableExists no longer reports the table.
            recordStore.deleteRecord(((Integer) tableIndex.get(tableName)).intValue());
            recordStore.closeRecordStore();
            tableIndex.remove(tableName);
        }
        catch (RecordStoreException e)
        {
            e.printStackTrace();
            throw new ResponseException("删除表" + tableName + "失败," + e.getMessage());
        }
    }

    /**
     * 将二进制数据写入表的二进制存储，返回记录id<br>
     */
    private int writeBinaryRecord(byte[] inputBuffer, String tableName) throws RecordStoreException
    {
        // Each call appends one record to '<table>_BINARY_STORE', creating the store if missing,
        // and returns its id for insert to store as text. The store is closed even when addRecord
        // fails, and the exception is passed on unchanged.
        RecordStore recordStore = null;
        try
        {
            // 打开表的二进制存储仓库
            recordStore = RecordStore.openRecordStore(tableName + "_" + binarySuffix, true);

            return recordStore.addRecord(inputBuffer, 0, inputBuffer.length);
        }
        catch (RecordStoreException e)
        {
            throw e;
        }
        finally
        {
            if (recordStore != null)
                recordStore.closeRecordStore();
            recordStore = null;
        }
    }

    /**
     * rms表的插入操作 <br>
     * 
     * @param sql
     *        语句例子: insert Info fields (age,name,file) values (10,user,%#%)
     * @param binaryInput
     *        值为'%#%'的字段所关联的二进制数据，不存在则传null<br>
     * @return int,返回该插入语句的插入的记录id<br>
     */
    public synchronized int insert(String sql, byte[] binaryInput) throws ResponseException
    {
        // 保存根据sql语句分析的各个字段的指针位置
        int index = 0;
        // As in createTable, field names come from the lowercased text and so match the lowercase
        // column names in the structure. Values and the table name are cut from originalSql and
        // keep their case.
        int start = 0;
        int end = 0;
        String originalSql = sql;
        sql = sql.toLowerCase();
        String tableName;
        // 获得表名，定位到fields之间
        start = 0;
        // The table name lies between 'insert' plus one character and the word fields. Example:
        // 'insert UserList fields (...)' gives UserList.
        index = sql.indexOf("insert") + 7;
        end = sql.indexOf("fields");
        tableName = originalSql.substring(index, end).trim();

        if (!tableExists(tableName.trim()))
            throw new ResponseException("表" + tableName + "不存在");
        // 加上括号
        start = sql.indexOf("(") + 1;
        // 去到右括号
        end = sql.indexOf(")");
        // The field list is the text inside the first pair of parentheses, so field names cannot
        // contain ')'.
        String fieldName = sql.substring(start, end);

        // 截取第二个括号的值
        start = sql.indexOf("(", start);
        // The value list starts at the next '(' after the field list's '(' and ends at the last
        // ')' in the statement, so values may contain ')'. Example: 'values (10000,user,%#%)'
        // gives '10000,user,%#%'.
        end = sql.lastIndexOf(')');
        String fieldValue = originalSql.substring(start + 1, end);

        String fieldKv;
        String valueKv;

        // 二进制数据的记录id
        int binaryId = -1;
        // 缓存字段名称和字段的值
        Hashtable assembler = new Hashtable();
        // 从表的索引文件中加载字段信息,查处字段的类型和长度
        byte[] tableMapRead = getTableStructure(tableName.trim());

        // Names and values are split on commas in step, so the n-th name takes the n-th value and
        // values cannot contain commas. Each %#% value stores binaryInput in the binary store and
        // keeps the new id as text, so two %#% columns store the same bytes twice under two ids. A
        // name listed twice keeps its last value.
        do
        {
            // 查找结构最左端第一个字段
            start = 0;
            end = 0;

            // 不断查找逗号分隔点
            start = fieldName.indexOf(",");
            end = fieldValue.indexOf(",");
            if (start < 0)
                break;
            fieldKv = fieldName.substring(0, start);
            fieldName = fieldName.substring(start + 1);

            valueKv = fieldValue.substring(0, end);
            fieldValue = fieldValue.substring(end + 1);

            fieldKv = fieldKv.trim();
            valueKv = valueKv.trim();
            if (valueKv.equals("%#%"))
            {
                if (binaryInput == null)
                    throw new ResponseException("二进制数据不能为空");
                try
                {
                    binaryId = writeBinaryRecord(binaryInput, tableName);
                    assembler.put(fieldKv, binaryId + "");
                }
                catch (Exception e)
                {
                    throw new ResponseException("insert操作异常," + e.getMessage());
                }
            }
            else
                assembler.put(fieldKv, valueKv);

        }
        while (true);
        // 加上剩下的一个
        fieldKv = fieldName.trim();
        // Only this final name is checked against the structure. Earlier names are filtered by the
        // write loop below, which copies only assembler entries whose key is a column name.
        if (!hasField(tableMapRead, fieldKv))
            throw new ResponseException("字段名" + fieldKv + "不存在");
        fieldValue = fieldValue.trim();
        // Same %#% handling as in the loop: binaryInput must be non-null, and its new binary
        // record id becomes the column's text.
        if (fieldValue.equals("%#%"))
        {
            if (binaryInput == null)
                throw new ResponseException("二进制数据不能为空");
            try
            {
                binaryId = writeBinaryRecord(binaryInput, tableName);
                assembler.put(fieldKv, binaryId + "");
            }
            catch (Exception e)
            {
                throw new ResponseException("insert操作异常," + e.getMessage());
            }
        }
        else
            assembler.put(fieldKv, fieldValue);

        // 插入rms表

        ByteArrayInputStream fieldInfoStream = new ByteArrayInputStream(tableMapRead);
        DataInputStream fieldInfoDis = new DataInputStream(fieldInfoStream);
        RecordStore recordStore = null;

        try
        {
            // 跳过表名
            fieldInfoDis.readUTF();
            // 获取总字段数
            int fieldNum = fieldInfoDis.readInt();

            // 获取总长度
            int tableSize = fieldInfoDis.readInt();

            // A row is always exactly the header's row size and starts zero-filled. Every record
            // in the data store therefore has the same length, and query sizes its buffers from
            // the header.
            byte[] storeEntity = new byte[tableSize];
            int prePosition;
            int fieldLength;
            for (int i = 0; i < fieldNum; i++)
            {
                fieldName = fieldInfoDis.readUTF();
                prePosition = fieldInfoDis.readInt();
                fieldLength = fieldInfoDis.readInt();
                // Each column holds writeUTF output (2-byte length, then modified UTF-8) at its
                // offset. Example: a 10-byte column holding 10000 gets 7 bytes (length 5, then
                // five digits) followed by 3 zero bytes.
                if (assembler.containsKey(fieldName))
                {
                    // 如果包含该元素则写该元素的值
                    ByteArrayOutputStream fieldValueStream = new ByteArrayOutputStream();
                    DataOutputStream fieldValueStorer = new DataOutputStream(fieldValueStream);
                    fieldValueStorer.writeUTF((String) assembler.get(fieldName));
                    byte[] fieldBytes = fitField(fieldValueStream.toByteArray(), fieldLength);

                    // fitField never returns more bytes than the column length, so this copy takes
                    // the whole fitted array.
                    System.arraycopy(fieldBytes, 0, storeEntity, prePosition, fieldBytes.length > fieldLength ? fieldLength : fieldBytes.length);

                    fieldValueStorer.close();
                    fieldValueStorer = null;
                    fieldValueStream.close();
                    fieldValueStream = null;
                }
                else
                {
                    // 如果不包含则标识为%$%
                    ByteArrayOutputStream fieldValueStream = new ByteArrayOutputStream();
                    // A column missing from the statement gets the UTF marker %$%, 5 encoded
                    // bytes. The marker is copied up to the column length without going through
                    // fitField.
                    DataOutputStream fieldValueStorer = new DataOutputStream(fieldValueStream);
                    fieldValueStorer.writeUTF("%$%");
                    byte[] fieldBytes = fieldValueStream.toByteArray();

                    System.arraycopy(fieldValueStream.toByteArray(), 0, storeEntity, prePosition, fieldBytes.length > fieldLength ? fieldLength : fieldBytes.length);

                    fieldValueStorer.close();
                    fieldValueStorer = null;
                    fieldValueStream.close();
                    fieldValueStream = null;
                }
            }
            // The data store named after the table is created on the first insert. The returned id
            // is the key deleteRecord and updateRecord take, and the one query puts in the first
            // four bytes of each row.
            recordStore = RecordStore.openRecordStore(tableName, true);
            return recordStore.addRecord(storeEntity, 0, storeEntity.length);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Any failure while building or storing the row becomes one generic message; the cause
            // is only printed.
            throw new ResponseException("插入数据失败");
        }
        finally
        {
            if (fieldInfoDis != null)
                try
                {
                    fieldInfoDis.close();
                    fieldInfoDis = null;
                }
                catch (Exception e)
                {
                    throw new ResponseException(e.getMessage());
                }
            if (fieldInfoStream != null)
                try
                {
                    fieldInfoStream.close();
                    fieldInfoStream = null;
                }
                catch (Exception e)
                {
                    throw new ResponseException(e.getMessage());
                }
            if (recordStore != null)
                try
                {
                    recordStore.closeRecordStore();
                }
                catch (javax.microedition.rms.RecordStoreException e)
                {
                    throw new ResponseException(e.getMessage());
                }
        }
    }

    /**
     * 删除表中的指定记录 <br>
     * 
     * @param tableName
     *        表名<br>
     * @param recordId
     *        要删除的记录id<br>
     */
    public synchronized void deleteRecord(String tableName, int recordId) throws ResponseException
    {

        // Removes one row from the table's data store. Binary records referenced by the row live
        // in the separate binary store and are not touched here.
        if (!tableExists(tableName.trim()))
            throw new ResponseException("表" + tableName + "不存在");
        RecordStore recordStore = null;
        try
        {
            recordStore = RecordStore.openRecordStore(tableName, true);
            recordStore.deleteRecord(recordId);
        }
        catch (javax.microedition.rms.RecordStoreException e)
        {
            throw new ResponseException(e.getMessage());
        }
        finally
        {
            if (recordStore != null)
                try
                {
                    recordStore.closeRecordStore();
                }
                catch (RecordStoreException e)
                {
                    throw new ResponseException(e.getMessage());
                }
        }
    }

    /**
     * 在本地的record store中查询记录 <br>
     * 
     * @param sql
     *        查询的语句，格式参考头部的说明<br>
     * @return 结果集，每行前4个byte为记录id <br>
     */
    public RecordReader query(String sql) throws ResponseException
    {
        // 上下文分离
        int index = 0;
        // Keyword positions come from the lowercased copy. The table name and where values are cut
        // from originalSql, so values keep their case; the order by text comes from the lowercased
        // copy, matching the lowercase column names.
        int start = 0;
        int end = 0;
        String originalSql = sql;
        sql = sql.toLowerCase();
        // The +7 skips 'select' and one character. Without a where clause, the name runs to order
        // by or to the end of the statement.
        index = sql.indexOf("select") + 7;
        // to where
        start = sql.indexOf("where");
        // to order by
        end = sql.indexOf("order by");

        String tableName = "";
        String conditions = null;
        String order = null;
        // Four cases, by which clauses are present. The where text starts 5 characters after
        // 'where' and stops before order by when it follows. Example: 'select UserList where
        // name=user order by name desc' gives UserList, 'name=user' and 'name desc'.
        if (start < 0 && end < 0)
        {
            tableName = originalSql.substring(index).trim();
        }
        else if (start >= 0 && end < 0)
        {
            tableName = originalSql.substring(index, start).trim();
            conditions = originalSql.substring(start + 5).trim();
        }
        else if (start < 0 && end >= 0)
        {
            tableName = originalSql.substring(index, end).trim();
            order = sql.substring(end + 8).trim();
        }
        else if (start >= 0 && end >= 0)
        {
            tableName = originalSql.substring(index, start).trim();
            conditions = originalSql.substring(start + 5, end).trim();
            order = sql.substring(end + 8).trim();
        }

        if (!tableExists(tableName.trim()))
            throw new ResponseException("表" + tableName + "不存在");

        RecordStringComparator comparator = null;
        RecordKeyFilter filter = null;

        String fieldName;
        String condition;
        String fName;
        int fieldOffset;
        int fieldLength;
        // 主要存储表结构数据的byte
        byte[] tableMapRead = getTableStructure(tableName);
        String value;
        int sourceIndex = 0;

        ByteArrayInputStream fieldInfoStream = null;
        DataInputStream fieldInfoDis = null;
        RecordStore recordStore = null;

        int recordSize;

        // Only the header is read here. recordSize, the fixed row length every insert writes,
        // sizes each result row below.
        fieldInfoStream = new ByteArrayInputStream(tableMapRead);
        fieldInfoDis = new DataInputStream(fieldInfoStream);
        try
        {
            // 跳过表名
            fieldInfoDis.readUTF();
            // 跳过字段数目
            fieldInfoDis.readInt();
            // 获取总长度
            recordSize = fieldInfoDis.readInt();
        }
        catch (Exception e)
        {
            throw new ResponseException(e.getMessage());
        }
        finally
        {
            try
            {
                if (fieldInfoStream != null)
                {
                    fieldInfoStream.close();
                    fieldInfoStream = null;
                }
                if (fieldInfoDis != null)
                {
                    fieldInfoDis.close();
                    fieldInfoDis = null;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        // 根据where条件查处相关字段的属性和限制条件,这里只支持and条件连接的多个查询条件
        int whereFieldCount = 0;
        // Conditions are split on the literal text 'and' and all of them must hold. Each piece is
        // name=value: the name is lowercased, the value is trimmed and keeps its case. Example:
        // 'name=user and userId=10000' gives two conditions, the second looked up as userid.
        if (conditions != null)
        {
            // 构造条件组装队列
            index = -1;
            int fieldTo;
            Vector wheres = new Vector();
            do
            {
                index = conditions.indexOf("and");
                if (index < 0)
                    break;
                start = 0;
                end = 0;

                start = 0;
                end = index;
                fieldTo = index;

                fieldName = conditions.substring(start, end).trim();
                conditions = conditions.substring(fieldTo + 3);

                wheres.addElement(fieldName);
            }
            while (true);
            // 加上剩下的一个
            start = 0;
            end = conditions.length();

            fieldName = conditions.substring(start, end).trim();
            wheres.addElement(fieldName);

            // length
            int conditionCount = wheres.size();
            // storerPosition
            int[][] ranges = new int[conditionCount][2];
            // targetValues
            String[] expectedValues = new String[conditionCount];

            // 迭代一次获取每次的表属性
            for (int i = 0; i < conditionCount; i++)
            {
                // For each condition the structure is read again from the start, stopping at the
                // first column with that name. The counter start reaches the field count only when
                // no column matched, which the check after the finally block turns into an error.
                condition = (String) wheres.elementAt(i);
                index = condition.indexOf("=");
                fieldName = condition.substring(0, index).trim().toLowerCase();
                value = condition.substring(index + 1).trim();

                fieldInfoStream = new ByteArrayInputStream(tableMapRead);
                fieldInfoDis = new DataInputStream(fieldInfoStream);
                try
                {
                    // 跳过表名
                    fieldInfoDis.readUTF();
                    // 获取字段数目
                    whereFieldCount = fieldInfoDis.readInt();
                    // 获取总长度
                    sourceIndex = fieldInfoDis.readInt();

                    for (start = 0; start < whereFieldCount; start++)
                    {
                        fName = fieldInfoDis.readUTF();
                        fieldOffset = fieldInfoDis.readInt();
                        fieldLength = fieldInfoDis.readInt();
                        if (fName.equals(fieldName))
                        {
                            // 将值缓存起来，缓存对index关系和对目标的值的内容
                            ranges[i][0] = fieldOffset;
                            ranges[i][1] = fieldLength;
                            expectedValues[i] = value;
                            break;
                        }
                    }
                }
                catch (Exception e)
                {
                    throw new ResponseException(e.getMessage());
                }
                finally
                {
                    try
                    {
                        if (fieldInfoStream != null)
                        {
                            fieldInfoStream.close();
                            fieldInfoStream = null;
                        }
                        if (fieldInfoDis != null)
                        {
                            fieldInfoDis.close();
                            fieldInfoDis = null;
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                // 代表没有找到对应的字段
                if (start >= whereFieldCount)
                    throw new ResponseException("where子句不正确");
            }
            // The filter takes three parallel arrays: condition i's offset and length in
            // ranges[i], and its value in expectedValues[i]. With no where clause the filter stays
            // null and the enumeration returns every record.
            filter = new RecordKeyFilter(this, ranges, expectedValues);
        }
        // 根据order by条件构造比较器
        if (order != null)
        {
            fieldInfoStream = new ByteArrayInputStream(tableMapRead);
            fieldInfoDis = new DataInputStream(fieldInfoStream);
            int orderOffset = 0;
            int orderLength = 0;
            int orderFieldCount;
            String desc = null;
            // 拼接的方式
            start = order.indexOf("desc");
            end = order.indexOf("asc");
            // A direction word is accepted anywhere after position 0, so 'name desc' gives column
            // 'name' and direction 'desc'. When both words appear, desc wins. With neither, the
            // whole text is the column name.
            if (start > 0 || end > 0)
            {
                desc = order.substring(start > 0 ? start : end).trim();
                order = order.substring(0, start > 0 ? start : end).trim();
            }
            try
            {
                // 跳过表名
                fieldInfoDis.readUTF();
                // 获取字段数目
                orderFieldCount = fieldInfoDis.readInt();
                // 获取总长度
                sourceIndex = fieldInfoDis.readInt();

                // Same lookup as for the where clause: start equals the field count only when no
                // column has that name.
                for (start = 0; start < orderFieldCount; start++)
                {
                    fName = fieldInfoDis.readUTF();
                    fieldOffset = fieldInfoDis.readInt();
                    fieldLength = fieldInfoDis.readInt();
                    if (fName.equals(order))
                    {
                        orderOffset = fieldOffset;
                        orderLength = fieldLength;
                        break;
                    }
                }
            }
            catch (Exception e)
            {
                throw new ResponseException(e.getMessage());
            }
            finally
            {
                try
                {
                    if (fieldInfoStream != null)
                    {
                        fieldInfoStream.close();
                        fieldInfoStream = null;
                    }
                    if (fieldInfoDis != null)
                    {
                        fieldInfoDis.close();
                        fieldInfoDis = null;
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            // 代表没有找到对应的字段
            if (start >= orderFieldCount)
                throw new ResponseException("order by 子句不正确");

            // The four-argument comparator is used only for desc. asc, or no direction at all,
            // takes the three-argument one.
            if (desc != null && desc.equals("desc"))
                comparator = new RecordStringComparator(this, orderOffset, orderLength, 1);
            else
                comparator = new RecordStringComparator(this, orderOffset, orderLength);
        }

        try
        {
            // Opening with create set to true means a table that was never inserted into gets an
            // empty data store and an empty result.
            recordStore = RecordStore.openRecordStore(tableName, true);

            // keepUpdated is false, so numRecords reflects the store as of this call and sizes the
            // result array.
            RecordEnumeration enu = recordStore.enumerateRecords(filter, comparator, false);
            // 根据rms创建新的的rows数组
            byte[][] rows = new byte[enu.numRecords()][recordSize + 4];
            start = 0;
            // 遍历，前4个byte存放记录id，其后为记录内容
            int recordId;
            // Each result row is recordSize+4 bytes. getRecord copies the stored row starting at
            // index 4, then the record id fills bytes 0 to 3, big-endian. Stored rows are exactly
            // recordSize bytes, so each fits.
            while (enu.hasNextElement())
            {
                recordId = enu.nextRecordId();
                recordStore.getRecord(recordId, rows[start], 4);
                // 转byte
                rows[start][0] = (byte)(recordId >> 24);
                // Shifting left and then right by 24 moves one byte into the low 8 bits, and the
                // cast keeps only those bits, so sign extension does not matter. Example: id 258
                // (0x102) gives bytes 0, 0, 1, 2.
                rows[start][1] = (byte)(recordId << 8 >> 24);
                rows[start][2] = (byte)(recordId << 16 >> 24);
                rows[start][3] = (byte)(recordId << 24 >> 24);
                start++;
            }
            // Column offsets inside these rows are the structure's offsets shifted by 4, because
            // of the id prefix.
            return new RecordReader(rows, tableMapRead, tableName);
        }
        catch (Exception e)
        {
            throw new ResponseException(e.getMessage());
        }
        finally
        {
            if (recordStore != null)
                try
                {
                    recordStore.closeRecordStore();
                }
                catch (RecordStoreException e)
                {
                    throw new ResponseException(e.getMessage());
                }
        }
    }

    /**
     * 根据条件节点更新rms表的某个值<br>
     * sql = update tableA fields (fieldA) values (valueA) where nodeA=valueB
     */
    public synchronized void update(String sql) throws ResponseException
    {

        // 保存根据sql语句分析的各个字段的指针位置
        int index = 0;
        // Parses 'update T fields (names) values (values) where name=value'. Names come from the
        // lowercased text; values and the where value come from originalSql.
        int start = 0;
        int end = 0;
        String originalSql = sql;
        sql = sql.toLowerCase();
        String tableName;
        // 获得表名，定位到fields之间
        start = 0;
        // The +7 skips 'update' and one character; the table name runs to the word fields.
        index = sql.indexOf("update") + 7;
        end = sql.indexOf("fields");
        tableName = originalSql.substring(index, end).trim();

        if (!tableExists(tableName.trim()))
            throw new ResponseException("表" + tableName + "不存在");
        // 加上左括号
        start = sql.indexOf("(") + 1;
        // 去到右括号
        end = sql.indexOf(")");
        String fieldName = sql.substring(start, end);

        // 截取第二个括号的值
        start = sql.indexOf("(", start);
        // Unlike insert, the value list ends at the first ')' after the field list's ')' because a
        // where clause follows. Values therefore cannot contain ')'.
        end = sql.indexOf(')', end + 1);
        String fieldValue = originalSql.substring(start + 1, end);

        String fieldKv = "";
        String valueKv;

        // 缓存字段名称和字段的值
        Hashtable assembler = new Hashtable();
        byte[] data;
        // 从表的索引文件中加载字段信息,查处字段的类型和长度
        byte[] tableMapRead = getTableStructure(tableName);
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;
        // Each value is encoded once into writeUTF bytes and stored in assembler by field name, so
        // the row loop below only copies bytes. Names and values are split on commas in step, and
        // a repeated name keeps its last value.
        do
        {
            // 查找结构最左端第一个字段
            start = 0;
            end = 0;

            // 不断查找逗号分隔点
            start = fieldName.indexOf(",");
            end = fieldValue.indexOf(",");
            if (start < 0)
                break;
            fieldKv = fieldName.substring(0, start);
            fieldName = fieldName.substring(start + 1);

            // 截取字段值
            valueKv = fieldValue.substring(0, end);
            fieldValue = fieldValue.substring(end + 1);

            fieldKv = fieldKv.trim();
            valueKv = valueKv.trim();

            // 自定义输出流转化为utf格式
            try
            {
                baos = new ByteArrayOutputStream();
                dos = new DataOutputStream(baos);

                dos.writeUTF(valueKv);
                data = baos.toByteArray();
                assembler.put(fieldKv, data);
            }
            catch (Exception e)
            {
                throw new ResponseException("转化utf格式异常," + e.getMessage());
            }
            finally
            {
                try
                {
                    if (baos != null)
                    {
                        baos.close();
                        baos = null;
                    }
                    if (dos != null)
                    {
                        dos.close();
                        dos = null;
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                baos = null;
            }

        }
        while (true);

        // 加上剩下的一个
        fieldKv = fieldName.trim();
        // As in insert, only this final name is checked here. Any other name that matches no
        // column is never copied, because the row loop only looks up column names.
        if (!hasField(tableMapRead, fieldKv))
            throw new ResponseException("字段名" + fieldKv + "不存在");
        fieldValue = fieldValue.trim();

        // 同理处理
        // 自定义输出流转化为utf格式
        try
        {
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);

            dos.writeUTF(fieldValue);
            data = baos.toByteArray();
            assembler.put(fieldKv, data);
        }
        catch (Exception e)
        {
            throw new ResponseException("转化utf格式异常," + e.getMessage());
        }
        finally
        {
            try
            {
                if (baos != null)
                {
                    baos.close();
                    baos = null;
                }
                if (dos != null)
                {
                    dos.close();
                    dos = null;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            baos = null;
        }

        // 查找where条件
        int conditionPosition = sql.indexOf("where");
        // The where text starts after 'where' plus one character and is split at the first '='.
        // The name is not trimmed and the value runs verbatim to the end, so there must be no
        // spaces around '=' or after the value. Example: 'where userid=10000' gives userid and
        // 10000.
        sql = sql.substring(conditionPosition + 6);
        int fieldPoint = sql.indexOf('=');

        String whereName = sql.substring(0, fieldPoint);
        // The where position plus 6, plus the '=' position within the shortened text, plus 1, is
        // the first character after '=' in originalSql.
        String whereValue = originalSql.substring(conditionPosition + 6 + fieldPoint + 1);

        int fieldsNumber;
        int sourceIndex;
        int whereOffset = 0;
        int whereLength = 0;

        boolean isExist = false;
        ByteArrayInputStream fieldInfoStream = new ByteArrayInputStream(tableMapRead);
        DataInputStream fieldInfoDis = new DataInputStream(fieldInfoStream);
        RecordStore recordStore = null;
        Entry[] fields = null;
        try
        {
            // 跳过表名
            fieldInfoDis.readUTF();
            // 获取字段数目
            fieldsNumber = fieldInfoDis.readInt();

            // 获取总长度
            sourceIndex = fieldInfoDis.readInt();

            // Every column is kept as an Entry with its name, offset and length, and the where
            // column's byte range is noted. If the where name matches no column, isExist stays
            // false and the method fails before any record is read.
            fields = new Entry[fieldsNumber];
            int fieldOffset;
            int fieldLength;
            for (int i = 0; i < fieldsNumber; i++)
            {
                fieldName = fieldInfoDis.readUTF();
                fieldOffset = fieldInfoDis.readInt();
                fieldLength = fieldInfoDis.readInt();
                if (fieldName.equals(whereName))
                {
                    // 记录偏移位置
                    whereOffset = fieldOffset;
                    whereLength = fieldLength;
                    isExist = true;
                }

                Entry entry = new Entry(this);
                entry.name = fieldName;
                entry.offset = fieldOffset;
                entry.length = fieldLength;

                fields[i] = entry;
            }
        }
        catch (Exception e)
        {
            throw new ResponseException(e.getMessage());
        }
        finally
        {
            try
            {
                if (fieldInfoStream != null)
                {
                    fieldInfoStream.close();
                    fieldInfoStream = null;
                }
                if (fieldInfoDis != null)
                {
                    fieldInfoDis.close();
                    fieldInfoDis = null;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        // 代表没有找到对应的字段
        if (!isExist)
            throw new ResponseException("where子句不正确");

        try
        {
            // 逐个rms记录去定位刷新
            recordStore = RecordStore.openRecordStore(tableName, true);
            RecordEnumeration enu = recordStore.enumerateRecords(null, null, false);
            // Every record is visited. Its where column is decoded with readUTF over only that
            // column's byte range and compared exactly, case included, with whereValue. Every
            // matching record is rewritten, so one statement may change many rows or none.
            while (enu.hasNextElement())
            {
                index = enu.nextRecordId();
                data = recordStore.getRecord(index);
                fieldInfoStream = new ByteArrayInputStream(data, whereOffset, whereLength);
                fieldInfoDis = new DataInputStream(fieldInfoStream);
                // 比较是否是需要的比较字段
                fieldName = fieldInfoDis.readUTF();
                if (fieldName.equals(whereValue))
                {
                    // 迭代更新其他的字段数值
                    for (int i = 0; i < fields.length; i++)
                    {
                        // 无用的字段值不用更新
                        if (assembler.containsKey(fields[i].name))
                        {
                            // Only columns named in the statement are overwritten, each with its
                            // fitted value at the column offset. A shorter new value leaves old
                            // bytes after it, but its length prefix makes readUTF stop before
                            // them.
                            byte[] fieldBytes = fitField((byte[]) assembler.get(fields[i].name), fields[i].length);
                            System.arraycopy(fieldBytes, 0, data, fields[i].offset, fields[i].length > fieldBytes.length ? fieldBytes.length : fields[i].length);
                        }
                    }
                    // The whole row is written back, so the record keeps its fixed length.
                    recordStore.setRecord(index, data, 0, data.length);
                }
            }
        }
        catch (Exception e)
        {
            throw new ResponseException(e.getMessage());
        }
        finally
        {
            if (fields != null)
            {
                for (int i = 0; i < fields.length; i++)
                {
                    fields[i] = null;
                }
                fields = null;
            }
            if (fieldInfoDis != null)
                try
                {
                    fieldInfoDis.close();
                    fieldInfoDis = null;
                }
                catch (Exception e)
                {
                    throw new ResponseException(e.getMessage());
                }
            if (fieldInfoStream != null)
                try
                {
                    fieldInfoStream.close();
                    fieldInfoStream = null;
                }
                catch (Exception e)
                {
                    throw new ResponseException(e.getMessage());
                }
            if (recordStore != null)
                try
                {
                    recordStore.closeRecordStore();
                }
                catch (javax.microedition.rms.RecordStoreException e)
                {
                    throw new ResponseException(e.getMessage());
                }
        }

    }

    /**
     * 更新rms表中指定id的记录<br>
     */
    public synchronized void updateRecord(String sql, int recordId) throws ResponseException
    {

        // 保存根据sql语句分析的各个字段的指针位置
        int index = 0;
        // Same parsing and encoding as update, but without a where clause. The row is chosen by
        // recordId, for example an id read from the first four bytes of a query row.
        int start = 0;
        int end = 0;
        String originalSql = sql;
        sql = sql.toLowerCase();
        String tableName;
        // 获得表名，定位到fields之间
        start = 0;
        index = sql.indexOf("update") + 7;
        end = sql.indexOf("fields");
        tableName = originalSql.substring(index, end).trim();

        if (!tableExists(tableName.trim()))
            throw new ResponseException("表" + tableName + "不存在");
        // 加上左括号
        start = sql.indexOf("(") + 1;
        // 去到右括号
        end = sql.indexOf(")");
        String fieldName = sql.substring(start, end);

        // 截取第二个括号的值
        start = sql.indexOf("(", start);
        // As in update, the value list ends at the first ')' after the field list's ')'.
        end = sql.indexOf(')', end + 1);
        String fieldValue = originalSql.substring(start + 1, end);

        String fieldKv = "";
        String valueKv;

        // 缓存字段名称和字段的值
        Hashtable assembler = new Hashtable();
        byte[] data;
        // 从表的索引文件中加载字段信息,查处字段的类型和长度
        byte[] tableMapRead = getTableStructure(tableName);
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;
        int fieldsNumber;
        int sourceIndex;

        // 写assembler合并关系
        do
        {
            // 查找结构最左端第一个字段
            start = 0;
            end = 0;

            // 不断查找逗号分隔点
            start = fieldName.indexOf(",");
            // Names and values are split and UTF-encoded exactly as in update; a repeated name
            // keeps its last value.
            end = fieldValue.indexOf(",");
            if (start < 0)
                break;
            fieldKv = fieldName.substring(0, start);
            fieldName = fieldName.substring(start + 1);

            // 截取字段值
            valueKv = fieldValue.substring(0, end);
            fieldValue = fieldValue.substring(end + 1);

            fieldKv = fieldKv.trim();
            valueKv = valueKv.trim();

            // 自定义输出流转化为utf格式
            try
            {
                baos = new ByteArrayOutputStream();
                dos = new DataOutputStream(baos);

                dos.writeUTF(valueKv);
                data = baos.toByteArray();
                assembler.put(fieldKv, data);
            }
            catch (Exception e)
            {
                throw new ResponseException("转化utf格式异常," + e.getMessage());
            }
            finally
            {
                try
                {
                    if (baos != null)
                    {
                        baos.close();
                        baos = null;
                    }
                    if (dos != null)
                    {
                        dos.close();
                        dos = null;
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                baos = null;
            }

        }
        while (true);

        // 加上剩下的一个
        fieldKv = fieldName.trim();
        if (!hasField(tableMapRead, fieldKv))
            throw new ResponseException("字段名" + fieldKv + "不存在");
        fieldValue = fieldValue.trim();

        // 同理处理
        // 自定义输出流转化为utf格式
        try
        {
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);

            dos.writeUTF(fieldValue);
            data = baos.toByteArray();
            assembler.put(fieldKv, data);
        }
        catch (Exception e)
        {
            throw new ResponseException("转化utf格式异常," + e.getMessage());
        }
        finally
        {
            try
            {
                if (baos != null)
                {
                    baos.close();
                    baos = null;
                }
                if (dos != null)
                {
                    dos.close();
                    dos = null;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            baos = null;
        }

        // The structure is read only for each column's offset and length; no where column is
        // involved.
        ByteArrayInputStream fieldInfoStream = new ByteArrayInputStream(tableMapRead);
        DataInputStream fieldInfoDis = new DataInputStream(fieldInfoStream);
        RecordStore recordStore = null;
        Entry[] fields = null;
        try
        {
            // 跳过表名
            fieldInfoDis.readUTF();
            // 获取字段数目
            fieldsNumber = fieldInfoDis.readInt();

            // 获取总长度
            sourceIndex = fieldInfoDis.readInt();

            fields = new Entry[fieldsNumber];
            int fieldOffset;
            int fieldLength;
            for (int i = 0; i < fieldsNumber; i++)
            {
                fieldName = fieldInfoDis.readUTF();
                fieldOffset = fieldInfoDis.readInt();
                fieldLength = fieldInfoDis.readInt();

                Entry entry = new Entry(this);
                entry.name = fieldName;
                entry.offset = fieldOffset;
                entry.length = fieldLength;
                fields[i] = entry;
            }
        }
        catch (Exception e)
        {
            throw new ResponseException(e.getMessage());
        }
        finally
        {
            try
            {
                if (fieldInfoStream != null)
                {
                    fieldInfoStream.close();
                    fieldInfoStream = null;
                }
                if (fieldInfoDis != null)
                {
                    fieldInfoDis.close();
                    fieldInfoDis = null;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        try
        {
            // Reading a recordId that does not exist throws, and ends in ResponseException before
            // anything is written.
            recordStore = RecordStore.openRecordStore(tableName, true);
            // 迭代更新其他的字段数值
            data = recordStore.getRecord(recordId);
            for (int i = 0; i < fields.length; i++)
            {
                // 无用的字段值不用更新
                if (assembler.containsKey(fields[i].name))
                {
                    byte[] fieldBytes = fitField((byte[]) assembler.get(fields[i].name), fields[i].length);
                    // Same fitted copy as in update; columns not named in the statement keep their
                    // stored bytes.
                    System.arraycopy(fieldBytes, 0, data, fields[i].offset, fields[i].length > fieldBytes.length ? fieldBytes.length : fields[i].length);
                }
            }
            recordStore.setRecord(recordId, data, 0, data.length);
        }
        catch (Exception e)
        {
            throw new ResponseException(e.getMessage());
        }
        finally
        {
            if (fields != null)
            {
                for (int i = 0; i < fields.length; i++)
                {
                    fields[i] = null;
                }
                fields = null;
            }
            if (fieldInfoDis != null)
                try
                {
                    fieldInfoDis.close();
                    fieldInfoDis = null;
                }
                catch (Exception e)
                {
                    throw new ResponseException(e.getMessage());
                }
            if (fieldInfoStream != null)
                try
                {
                    fieldInfoStream.close();
                    fieldInfoStream = null;
                }
                catch (Exception e)
                {
                    throw new ResponseException(e.getMessage());
                }
            if (recordStore != null)
                try
                {
                    recordStore.closeRecordStore();
                }
                catch (javax.microedition.rms.RecordStoreException e)
                {
                    throw new ResponseException(e.getMessage());
                }
        }

    }

    /**
     * 值的utf数据长于字段的预定长度时，在字符边界截短并改写长度前缀，使记录仍可读出
     */
    private static byte[] fitField(byte[] utf, int size)
    {
        // Values that fit are returned unchanged. Otherwise the first size bytes are kept and the
        // length prefix becomes size-2, less any bytes of a character cut in half. Example: size
        // 10 and the value abcdefghijk (13 bytes) keep length 8, read back as abcdefgh.
        if (utf.length <= size)
            return utf;
        int utfLength = size - 2;
        // Steps back while the byte at the cut is a UTF-8 continuation byte (top bits 10).
        // Example: size 5, value 'a' plus two 3-byte characters: the cut at payload 3 passes two
        // continuation bytes, leaving length 1, so only 'a' is read. Column lengths are at least
        // 4, so size-2 stays positive.
        while ((utf[2 + utfLength] & 0xC0) == 0x80)
            utfLength--;
        byte[] fitted = new byte[size];
        System.arraycopy(utf, 0, fitted, 0, size);
        // The prefix is big-endian, the order readUTF expects. Bytes past the new length stay in
        // the array but are never read.
        fitted[0] = (byte) (utfLength >> 8);
        fitted[1] = (byte) utfLength;
        return fitted;
    }

    /**
     * 检测数据库里是否已经存在该表
     */
    public boolean tableExists(String tableName)
    {

        // The lookup is exact and case-sensitive on the name as given; callers in this class pass
        // a trimmed name.
        if (tableName == null || tableName.trim().length() == 0)
            return false;

        return tableIndex.containsKey(tableName);
    }

    /**
     * 检测该表内是否包含该字段
     */
    private boolean hasField(byte[] bytes, String wantedField) throws ResponseException
    {
        // Walks the name/offset/length triples after the header and returns true at the first
        // exact match. Stored names are lowercase, so callers pass names cut from the lowercased
        // statement.
        boolean isExist = false;
        ByteArrayInputStream fieldInfoStream = new ByteArrayInputStream(bytes);
        DataInputStream fieldInfoDis = new DataInputStream(fieldInfoStream);
        try
        {
            // 跳过表名
            fieldInfoDis.readUTF();
            // 获取字段数目
            int fieldsNumber = fieldInfoDis.readInt();

            // 跳过总长度
            fieldInfoDis.readInt();

            String fieldName;
            int i;
            for (i = 0; i < fieldsNumber; i++)
            {
                fieldName = fieldInfoDis.readUTF();
                fieldInfoDis.readInt();
                fieldInfoDis.readInt();
                if (fieldName.equals(wantedField))
                {
                    isExist = true;
                    break;
                }
            }
            // The streams are closed inside the try. A read error skips this step and comes out as
            // a ResponseException.
            try
            {
                if (fieldInfoStream != null)
                {
                    fieldInfoStream.close();
                    fieldInfoStream = null;
                }
                if (fieldInfoDis != null)
                {
                    fieldInfoDis.close();
                    fieldInfoDis = null;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            // When the loop ends without a match, i equals the field count and the result is
            // false.
            if (i >= fieldsNumber)
                isExist = false;
        }
        catch (Exception e)
        {
            throw new ResponseException(e.getMessage());
        }
        return isExist;
    }

    /**
     * 获取表结构的存储数据
     */
    public byte[] getTableStructure(String tableName) throws ResponseException
    {
        // Returns the raw structure record in the layout createTable writes. The id comes from
        // tableIndex, so the name must be one tableExists accepts, which every caller in this
        // class checks first.
        Integer id = (Integer) tableIndex.get(tableName);
        RecordStore recordStore = null;
        try
        {
            recordStore = RecordStore.openRecordStore(tableMapName, true);
            // TABLE_MAP is opened and closed on each call, so callers read the bytes once and
            // reuse the array for all later parsing.
            return recordStore.getRecord(id.intValue());
        }
        catch (RecordStoreException e)
        {
            e.printStackTrace();
            throw new ResponseException("获取表结构信息异常");
        }
        finally
        {
            if (recordStore != null)
                try
                {
                    recordStore.closeRecordStore();
                }
                catch (javax.microedition.rms.RecordStoreException e)
                {
                    throw new ResponseException(e.getMessage());
                }
        }

    }

}
