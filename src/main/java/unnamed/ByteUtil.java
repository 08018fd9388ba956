/*
 * Static helpers that convert between ints and little-endian byte arrays, copy part of a byte
 * array, read and discard a given number of bytes from a stream, split a string on a literal
 * separator, and format the current local date as year/month/day. The methods share no state and
 * can be called in any order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Vector;

/**
 * 字节处理相关的方法
 *
 */
public class ByteUtil {
	/**
	 * 将一个int类型转换为byte数组
	 * @param intValue ：需要转换的数字
	 */
	public static byte[] intToBytes(int intValue){
		// Least significant byte comes first, so 0x12345678 becomes {0x78, 0x56, 0x34, 0x12}.
		return new byte[]{
				(byte) ((intValue>>0) & 0xFF), //取int的8个低位
				(byte) ((intValue>>8) & 0xFF), //取int从8位开始的8个位
				(byte) ((intValue>>16) & 0xFF), //取int从16位开始的8个位
				(byte) ((intValue>>24) & 0xFF), //取int从24位开始的8个位
		};
	}

	
	/**
	 * 将字节数组格式的数据还原为int类型数据
	 */
	public static int bytesToInt(byte[] bytes){
		// Reverses intToBytes and needs at least four elements. The masks stop sign extension of
		// the lower bytes, so {0x78, 0x56, 0x34, 0x12} gives 0x12345678.
		return (bytes[3]<<24)&0xFFFFFFFF //将字节数组的最后第4个字节的8个位转换为从24位开始的8个位，其余的是补零
		  |(bytes[2]<<16)&0xFFFFFF //将字节数组的最后第3个字节的8个位转换为从16位开始的8个位，其余的是补零
		  |(bytes[1]<<8)&0xFFFF //将字节数组的最后第2个字节的8个位转换为从8位开始的8个位，其余的是补零
		  |bytes[0]&0xFF; //将字节数组的最后第1个字节的8个位转换为第1个8位，其余的是补零
	}
	
	/**
	 * 将字节数组格式的数据还原为int类型数据，仅三个字节 
	 */
    public static int bytesToInt24(byte[] bytes){
        // Only bytes 0 to 2 are used, so the result always falls in 0 to 0xFFFFFF and is never
        // negative.
        return
           (bytes[2]<<16)&0xFFFFFF //将字节数组的最后第3个字节的8个位转换为从16位开始的8个位，其余的是补零
          |(bytes[1]<<8)&0xFFFF //将字节数组的最后第2个字节的8个位转换为从8位开始的8个位，其余的是补零
          |bytes[0]&0xFF; //将字节数组的最后第1个字节的8个位转换为第1个8位，其余的是补零
    }

	/**
	 * 复制一个字节数组
	 * @param srcData：将要被复制的数组
	 * @param startIndex：从哪个下标开始复制
	 * @param dataSize：将要复制的大小
	 */
	public static byte[] copyBytes(byte[] srcData,int startIndex,int dataSize){
		byte[] newDatas=new byte[dataSize];
		// Throws if startIndex + dataSize runs past the end of srcData, and a negative dataSize
		// already fails when the array is created.
		System.arraycopy(srcData,startIndex,newDatas,0,newDatas.length);
		return newDatas;
	}

	/*
	 * 从输入流中读取指定大小的字节，并将其舍弃
	 */
	public static void skipBytes(InputStream in,int length) throws IOException{
		try {
			byte[] data=null;
			// Bytes are consumed in 10240-byte chunks and then the remainder, so 25000 gives two
			// chunks plus 4520. Only RuntimeExceptions are caught, so an EOFException from
			// readFully reaches the caller.
			int cycleCount=length/(1024*10);
			int residue=length%(1024*10);
			for(int i=0;i<cycleCount;i++ ){
				data=new byte[1024*10];
				new DataInputStream(in).readFully(data);
				data=null;
			}
			if(residue!=0){
				data=new byte[residue];
				new DataInputStream(in).readFully(data);
				data=null;
			}
			System.gc();
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Splits on the literal flag, not a regex. "a,b,,c" gives {"a","b","","c"}, a leading
	 * separator yields a leading empty string, and text without the flag comes back whole.
	 */
	public static String[] split(String src,String flag){
		int nextIndex=0;
		int lastIndex=0;
		Vector v=new Vector();
		String s=null;
		if((nextIndex=src.indexOf(flag))<0){
			return new String[]{src};
		}
		else{
			while(true){
				if(nextIndex>=src.length()||nextIndex==-1){
					break;
				}
				s=src.substring(lastIndex,nextIndex);
				v.addElement(s);
				lastIndex=nextIndex+flag.length();
				nextIndex=src.indexOf(flag,nextIndex+flag.length());
			}
			// No trailing piece is added when src ends with flag, so "a,b," gives {"a","b"} rather
			// than a trailing empty string.
			if(src.indexOf(flag,src.length()-flag.length())<0){
				s=src.substring(lastIndex);
				v.addElement(s);
			}
			String[] rtn=new String[v.size()];
			for(int i=0;i<v.size();i++){
				rtn[i]=(String) v.elementAt(i);			
			}
			return rtn;
		}
		
	}

	public static String getDateString()
	{
		Calendar cal = Calendar.getInstance(TimeZone.getDefault());
		String s_year = String.valueOf(cal.get(Calendar.YEAR));
		// Calendar.MONTH counts from 0, hence the +1. The parts are not zero-padded, so
		// single-digit months and days stay one character.
		String s_month = String.valueOf(cal.get(Calendar.MONTH) + 1);
		String s_day = String.valueOf(cal.get(Calendar.DAY_OF_MONTH));
		return new StringBuffer().append(s_year).append('/').append(s_month).append('/').append(s_day).toString();
		
	}
}
