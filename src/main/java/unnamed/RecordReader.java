/*
 * A cursor over binary records that share one field directory. index starts at -1, so next must be
 * called before readField or getRecordId. readField scans the directory in data for a field's
 * offset and length, then decodes that slice of the current record as a UTF string. getRecordId
 * reads the record's first four bytes as a big-endian int.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

/**
 * 记录解析
 */
public class RecordReader {

    /**
     * 目录记录
     */
    private byte[][] records;
    private int index;
    private byte[] data;
    private String tableName;

    public RecordReader(byte[][] records, byte[] data, String tableName) {
        this.records = records;
        this.data = data;
        this.index = -1;
        this.tableName = tableName;
    }

    public void next() {
        index++;
    }

    public int count() {
        return records.length;
    }

    public boolean hasNext() {
        // True while another record follows the current one; with an empty array it is false from
        // the start.
        return index + 1 < records.length;
    }

    /**
     * 读取字段的值
     */
    public String readField(String fieldName) {

        // 当前记录
        byte[] record = records[index];

        ByteArrayInputStream structureIn = new ByteArrayInputStream(
                data);
        DataInputStream structureData = new DataInputStream(
                structureIn);

        try {
            // Id对应内容的起始位置/内容的长度
            int recordStartIndex = 0, valueLength = 0;

            // 内容索引
            int contentIndex = 0;

            // Directory layout: a UTF header, the field count and an unused int, then for each
            // field a UTF name, an offset and a length.
            structureData.readUTF(); // 标识
            int fieldCount = structureData.readInt(); // 字段数量
            structureData.readInt(); // 字段长度

            // ID内容
            for (; contentIndex < fieldCount; contentIndex++) {

                String key = structureData.readUTF(); // 字段名称
                int valuePosition = structureData.readInt(); // 内容在记录区的偏移量
                int length = structureData.readInt(); // 记录的内容长度
                if (key.equals(fieldName)) {
                    // The offset is shifted by 4, the width of the id that getRecordId reads from
                    // the start of each record.
                    recordStartIndex = valuePosition + 4;
                    valueLength = length;
                    break;
                }
            }

            // 关闭ID同索引
            try {
                if (structureIn != null) {

                    structureIn.close();
                    structureIn = null;
                }

                if (structureData != null) {

                    structureData.close();
                    structureData = null;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            // The loop ran to the end without a break, so the requested name is not in the
            // directory.
            if (contentIndex >= fieldCount) {
                throw new ResponseException("字段名不正确");
            }

            // 获取内容
            ByteArrayInputStream valueIn = new ByteArrayInputStream(
                    record, recordStartIndex, valueLength);
            DataInputStream valueData = new DataInputStream(
                    valueIn);
            String value = valueData.readUTF();

            // The marker string "%$%" is returned to callers as null.
            if (value.equals("%$%")) {
                return null;
            }

            return value;

        } catch (Exception e) {
            // Every failure, including the missing-field exception above, is rethrown as a
            // ResponseException that carries only the message.
            throw new ResponseException(e.getMessage());
        }
    }

    public int getRecordId() {
        // Example: first bytes 0, 0, 1, 2 give 258; the masks stop negative bytes from
        // sign-extending.
        int id = (records[index][0] & 0xff) << 24 | (records[index][1] & 0xff) << 16
                | (records[index][2] & 0xff) << 8 | (records[index][3] & 0xff);
        return id;

    }

}
