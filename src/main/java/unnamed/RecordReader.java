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
    private String name;

    public RecordReader(byte[][] records, byte[] data, String version) {
        this.records = records;
        this.data = data;
        this.index = -1;
        this.name = version;
    }

    public void next() {
        index++;
    }

    public int count() {
        return records.length;
    }

    public boolean hasNext() {
        return index + 1 < records.length;
    }

    /**
     * 读取字段的值
     */
    public String readField(String s) {

        // 当前记录
        byte[] record = records[index];

        ByteArrayInputStream localByteArrayInputStream = new ByteArrayInputStream(
                data);
        DataInputStream localDataInputStream = new DataInputStream(
                localByteArrayInputStream);

        try {
            // Id对应内容的起始位置/内容的长度
            int recordStartIndex = 0, valueLength = 0;

            // 内容索引
            int contentIndex = 0;

            localDataInputStream.readUTF(); // 标识
            int kl = localDataInputStream.readInt(); // 字段数量
            localDataInputStream.readInt(); // 字段长度

            // ID内容
            for (; contentIndex < kl; contentIndex++) {

                String key = localDataInputStream.readUTF(); // 字段名称
                int valuePosition = localDataInputStream.readInt(); // 内容在记录区的偏移量
                int cl = localDataInputStream.readInt(); // 记录的内容长度
                if (key.equals(s)) {
                    recordStartIndex = valuePosition + 4;
                    valueLength = cl;
                    break;
                }
            }

            // 关闭ID同索引
            try {
                if (localByteArrayInputStream != null) {

                    localByteArrayInputStream.close();
                    localByteArrayInputStream = null;
                }

                if (localDataInputStream != null) {

                    localDataInputStream.close();
                    localDataInputStream = null;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            if (contentIndex >= kl) {
                throw new ResponseException("字段名不正确");
            }

            // 获取内容
            ByteArrayInputStream localByteArrayInputStream1 = new ByteArrayInputStream(
                    record, recordStartIndex, valueLength);
            DataInputStream localDataInputStream1 = new DataInputStream(
                    localByteArrayInputStream1);
            String value = localDataInputStream1.readUTF();

            if (value.equals("%$%")) {
                return null;
            }

            return value;

        } catch (Exception localException) {
            throw new ResponseException(localException.getMessage());
        }
    }

    public int getRecordId() {
        int id = (records[index][0] & 0xff) << 24 | (records[index][1] & 0xff) << 16
                | (records[index][2] & 0xff) << 8 | (records[index][3] & 0xff);
        return id;

    }

}
