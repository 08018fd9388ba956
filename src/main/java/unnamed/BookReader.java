/*
 * Reads a packed book container from the device file system and lays out its UTF-16LE text, with
 * pictures placed in it, into a ListPair for display. It also keeps bookmark side files as
 * delimited UTF-8 text. Each parse reopens the stream through the base class's open/close. It
 * skips the fixed header and walks a table of 48-byte entries (name, start, flag, 24-bit length).
 * openStream sets encrypted and xorKey, getChapters parses the first entry's XML chapter list, and
 * checkBookmark finds the matching entry. openChapter or save then fills chapterInfo, whose byte
 * positions (width, height, lastRead, totalSize, currentChapter) layoutAt uses to cut pages
 * forward or backward.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public class BookReader extends Book{

	public int pageOffset;
	public String header = "";
	/**
	 * Read from header bytes 4 to 7 by openStream; XORed with the session uid to unmask entry
	 * starts and lengths in save and openChapter.
	 */
	public int xorKey = 0;
	public String bookId2 = "";
	public String title = "";
	public String author2 = "";
	public int fileCount = 0;
	public String publisher2 = "";
	public Image cover = null;
	public String commentFlag = "";
	public String type = "";
	public String authorName = "";
	public String provider = "";
	public String score = "";
	public String paperLink = "";
	public String intro = "";
	public String[] lines = null;
	public long timestamp = 0L;
	public String displayLines = "";

	
	/**
	 * Header layout read in openStream: magic 4 + key 4 + id 16 + title 32 + author 32 = 88 bytes,
	 * which equals headerSize.
	 */
	private final  int intSize = 4;
	private final  int wordSize = 4;
	private final  int blockSize = 16;
	private final  int keySize = 32;
	private final int hashSize = keySize;
	private byte[] magicBuf = new byte[intSize];
	private byte[] countBuf = new byte[intSize];
	private byte[] idBuf = new byte[blockSize];
	private byte[] titleBuf = new byte[hashSize];
	private byte[] authorBuf = new byte[hashSize];
	/**
	 * 0x58 = 88 bytes, the sum of the header fields above; every table walk skips exactly this
	 * much before reading the 4-byte entry count.
	 */
	private final byte headerSize = 0x58;
	private final int counterSize = 4;
	/**
	 * One table entry is name 40 + start 4 (sizeBuf, flagSize bytes) + flag 1 (flagBuf) + length 3
	 * (offsetBuf) = 48 bytes, matching entryStride.
	 */
	private final int entryNameLen = 40;
	private final int flagSize = 4; 
	private final int versionSize = 1;
	private final int offsetSize = 3;
	/**
	 * These buffers are shared by every parsing method and refilled on each read, so a value must
	 * be taken out before the next read.
	 */
	private byte[] chapterCountBuf = new byte[4];
	private byte[] nameBuf = new byte[entryNameLen];
	private byte[] sizeBuf = new byte[flagSize];
	private byte[] flagBuf = new byte[versionSize];
	private byte[] offsetBuf = new byte[offsetSize];
	/**
	 * 0x30 = 48, the size of one table entry; used to compute where the stream stands after
	 * reading entry i.
	 */
	private final byte entryStride = 0x30;
	private final int padding = 3;
	public boolean hasBookmark;
	/**
	 * Set by openStream from the flag byte of the first table entry; when true, save unmasks each
	 * entry's start and length.
	 */
	private boolean encrypted;
	/**
	 * Index of the outer table entry whose name matched the chosen chapter in checkBookmark;
	 * openChapter uses it to seek to that entry.
	 */
	private int chapterIndex2 = 0;
	/**
	 * Both files sit beside the book as parentPath/bookId plus suffix: the first holds the
	 * bookmark list, the second a single last-read record.
	 */
	private String bookmarkSuffix = ".bookmark";
	private String autoBookmarkSuffix = ".autoBookmark";

	Vector chapters = null;

	/**
	 * Positions are byte offsets inside the text entry, two bytes per character. The file position
	 * of text byte p is width + height + p. Direction 0 builds the page that ends at lastRead,
	 * reading backward by up to READ_BUFFER bytes. Direction 1 builds the page that starts at
	 * totalSize and reads forward by BLOCK_SIZE bytes plus a sentence tail. On an exception the
	 * partly filled layout is still returned.
	 */
	public ListPair layoutAt(int direction, Font font, int width){
		layout = new ListPair();
		layingOut = true;
		try{
			open(fullPath);
			// width is the absolute start of the book's container in the file, so this skip must
			// come before the in-container skip below.
			ByteUtil.skipBytes(inputStream, chapterInfo.width);
			switch(direction){
			case 0:
				// For example, lastRead 300 with a READ_BUFFER larger than 300 clamps the start to
				// 0, and that page then begins at the text start with no sentence search.
				int startPosition = chapterInfo.lastRead - READ_BUFFER;
				if(startPosition <= 0)startPosition = 0;
				ByteUtil.skipBytes(inputStream, chapterInfo.height + startPosition);
				if(startPosition != 0){
					// move forward to the end of the current sentence or line
					for(int j = 0; j < 100;){
						byte[] singleChar = new byte[2];
						inputStream.read(singleChar);
						String singleText = new String(singleChar, "UTF-16LE");
						// Each pass consumes one UTF-16 character, so the search stops after 50
						// characters even if no break is found. The break character itself is
						// counted into startPosition, so the page starts just after it.
						j += 2;
						startPosition += 2;
						if(singleText.equals("\n") || singleText.equals(".") || singleText.equals("。"))break;
					}
				}
				// Takes every byte left between the adjusted start and the old page start, so the
				// layout ends exactly where the later page began.
				byte[] pageBuffer = new byte[chapterInfo.lastRead - startPosition];
				inputStream.read(pageBuffer);
				String bufferString = new String(pageBuffer, "UTF-16LE");
				layoutText(bufferString, startPosition, chapterInfo.lastRead, font, width);
				// The window moves back: the old start becomes the new end and the adjusted start
				// becomes the new start, so isAtStart turns true once this reaches 0.
				chapterInfo.totalSize = chapterInfo.lastRead;
				chapterInfo.lastRead = startPosition;
				chapterInfo.currentPage = chapterInfo.totalSize;
				break;
			case 1:
				ByteUtil.skipBytes(inputStream, chapterInfo.height + chapterInfo.totalSize);
				// For example, totalSize 4000 plus BLOCK_SIZE gives the tentative end; if that
				// passes the text length in currentChapter, the else branch takes the rest of the
				// text instead.
				int endPosition = chapterInfo.totalSize + BLOCK_SIZE;
				StringBuffer pageText = new StringBuffer();
				if(endPosition <= chapterInfo.currentChapter){
					byte[] block= new byte[endPosition - chapterInfo.totalSize];
					inputStream.read(block);
					String blockText = new String(block, "UTF-16LE");
					pageText.append(blockText);
					// extend the page up to the next sentence end or line break
					for(int j = 0; j < 100;){
						byte[] singleChar = new byte[2];
						inputStream.read(singleChar);
						String singleText = new String(singleChar, "UTF-16LE");
						j += 2;
						endPosition += 2;
						// Stops the tail from running past the text length; the character just
						// read is then dropped and the end is clamped.
						if(endPosition > chapterInfo.currentChapter){
							endPosition = chapterInfo.currentChapter;
							break;
						}
						// A newline ends the page without being appended, but endPosition already
						// counts it, so the next page starts after it.
						if(singleText.equals("\n")){
							break;
						}
						else if(singleText.equals(".") || singleText.equals("。")){
							pageText.append(singleText);
							byte[] nextChar= new byte[2];
							// Peeks one more character so that a closing quote after a sentence
							// end stays on this page. A peeked character that is not a quote is
							// left uncounted, so the next page begins with it.
							inputStream.read(nextChar);
							String nextText = new String(nextChar, "UTF-16LE");
							if(nextText.equals("\"") || nextText.equals("”") || nextText.equals("'") || nextText.equals("‘")){
								endPosition += 2;
								pageText.append(nextText);
							}
							break;
						}
						else pageText.append(singleText);
					}
				}
				else{
					endPosition = chapterInfo.currentChapter;
					byte[] block= new byte[endPosition - chapterInfo.totalSize];
					inputStream.read(block);
					String blockText = new String(block, "UTF-16LE");
					pageText.append(blockText);
				}
				String text = pageText.toString();
				pageText = null;
				layoutText(text, chapterInfo.totalSize, endPosition, font, width);
				// The window moves forward: the old end becomes the new start, and the new end is
				// where the next forward call resumes.
				chapterInfo.lastRead = chapterInfo.totalSize;
				chapterInfo.totalSize = endPosition;
				chapterInfo.currentPage = chapterInfo.totalSize;

				break;
			}
			close();
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		finally{
			try {
				// Cleared in finally so the flag drops even when reading fails.
				layingOut = false;
				close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return layout;
	}

	/**
	 * chapterInfo.bookmarks holds pairs [picture entry name, Integer byte offset], filled from
	 * <img> tags. Pictures whose offset lies in [startPos, endPos) are loaded and the text is cut
	 * at each of them. Each offset minus startPos, halved, gives a character index. For example,
	 * startPos 2000 and a picture at 2100 give a break after character 50. The cuts assume the
	 * pairs come in ascending offset order, since substring needs begin not after end.
	 */
	private void layoutText(String text, int startPos, int endPos, Font font, int width){
		Vector indexImages = new Vector();
		for(int i = 0; i < chapterInfo.bookmarks.size()/2; i++){
			int imageStart =0, imageSize = 0, breakPoint = 0;
			int imageOffset = ((Integer)(chapterInfo.bookmarks.elementAt(i * 2 + 1))).intValue();
			if(imageOffset < startPos || imageOffset >= endPos)continue;
			Image image = null;
			String imageName = (String)(chapterInfo.bookmarks.elementAt(i *2));
			// Looks up the picture's start and length in the container's table by exact name; if
			// no name matches, both stay 0.
			for (int j = 0; j < chapterInfo.chapterTitles.length; j++){
				if (imageName.equals(chapterInfo.chapterTitles[j])) {
					imageStart = chapterInfo.chapterStarts[j];
					imageSize = chapterInfo.chapterLengths[j];
					break;
				}
			}
			image = loadImage(imageStart, imageSize);
			indexImages.addElement(new Integer(imageOffset));
			indexImages.addElement(image);
		}
		String[] wrapped;
		if(indexImages.size() != 0){
			int horizontalBreak = 0, horizontalOffset = 0;
			for(int i = 0; i < indexImages.size()/2; i++){
				horizontalBreak = ((Integer)(indexImages.elementAt(i * 2))).intValue() - startPos;
				String[] currentNewPage = wrapText(text.substring((horizontalOffset)/2, (horizontalBreak)/2), font, width, startPos);
				horizontalOffset = horizontalBreak;
				for(int j = 0; j < currentNewPage.length; j++){
					layout.items.addElement(currentNewPage[j]);
				}
				layout.items.addElement(indexImages.elementAt(i * 2 + 1));
				// One zero is added to offsets for each picture placed in the item list.
				layout.offsets.addElement(new Integer(0));
			}
			if(horizontalBreak != endPos){
				wrapped = wrapText(text.substring((horizontalBreak)/2), font, width, startPos);
				for(int i = 0; i < wrapped.length; i++){
					layout.items.addElement(wrapped[i]);
				}
			}
		}
		else {
			wrapped = wrapText(text, font, width, startPos);
			for(int i = 0; i < wrapped.length; i++){
				layout.items.addElement(wrapped[i]);
			}
		}
	}
	/**
	 * Opens its own connection rather than the shared stream, because it is called while layoutAt
	 * holds that stream open mid-read. It returns null if reading or decoding fails.
	 */
	private Image loadImage(int start, int size){
		FileConnection fcon = null;
		InputStream is = null;
		Image image = null;
		try {
			// Open an input stream for the selected file
			fcon = (FileConnection)Connector.open(fullPath, Connector.READ);
			// Open the file's input stream and read the image bytes
			is = fcon.openInputStream();
			byte[] buffer = new byte[size];
			// start is relative to the container, so the container's absolute start in width is
			// added.
			ByteUtil.skipBytes(is, chapterInfo.width + start);
			is.read(buffer);
			// Create an Image from the byte array
			image = Image.createImage(buffer, 0, buffer.length);
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		finally{
			try {
				if (is != null) {
					is.close();
					is = null;
				}
				if (fcon != null) {
					fcon.close();
					fcon = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return image;
	}
	/**
	 * Parses a standalone chapter file named after chapterTitle and fills a fresh chapterInfo with
	 * the table, picture offsets and text position. It needs openStream to have run first, since
	 * it depends on encrypted and xorKey. A count above 10000 marks the book damaged and returns,
	 * and finally still closes the stream.
	 */
	public void save(){
		chapterInfo = new ChapterInfo();
		fullPath = parentPath + "/" + chapterTitle + ".chapter";
		damaged = false;
		try {
			open(fullPath);
			ByteUtil.skipBytes(inputStream, headerSize);
			inputStream.read(chapterCountBuf);
			chapterInfo.chapterCount = ByteUtil.bytesToInt(ByteUtil.copyBytes(chapterCountBuf, 0, intSize));
			if(chapterInfo.chapterCount > 10000){
				damaged = true;
				return;
			}
			String tempString = "";
			chapterInfo.chapterTitles = new String[chapterInfo.chapterCount];
			chapterInfo.chapterStarts = new int[chapterInfo.chapterCount];
			chapterInfo.chapterOffsets = new int[chapterInfo.chapterCount];
			chapterInfo.chapterLengths = new int[chapterInfo.chapterCount];
			for(int i = 0; i < chapterInfo.chapterCount; i++){
				inputStream.read(nameBuf);
				// Names are decoded with the platform default charset and trimmed of padding.
				chapterInfo.chapterTitles[i] = new String(ByteUtil.copyBytes(nameBuf, 0, entryNameLen)).trim();
				inputStream.read(sizeBuf);
				chapterInfo.chapterStarts[i] = ByteUtil.bytesToInt(sizeBuf);
				inputStream.read(flagBuf);
				chapterInfo.chapterOffsets[i] = flagBuf[0];
				inputStream.read(offsetBuf);
				
				chapterInfo.chapterLengths[i] = ByteUtil.bytesToInt24(offsetBuf);
				// encrypted books mask entry offsets and lengths with the library key
				if(encrypted){
					// The uid must parse as an int; otherwise the NumberFormatException ends the
					// whole parse in the catch below.
					int keyInt = Integer.parseInt(AppContext.session.uid);
					int xor2 = keyInt ^ xorKey;
					chapterInfo.chapterStarts[i] ^= xor2;
					// Only the low 24 bits are applied because the length field is 3 bytes. For
					// example, a mask of 0x12345678 becomes 0x345678 for lengths.
					chapterInfo.chapterLengths[i] ^= (xor2 & 0x00ffffff);
				}
			}
			byte[] tempInput = null;
			// Entry data is read from wherever the stream stands after the table, so each .xml
			// entry's bytes must follow in table order with nothing between.
			for(int i = 0; i < chapterInfo.chapterCount; i++){
				if(chapterInfo.chapterTitles[i].endsWith(".xml")){
					if(chapterInfo.chapterLengths[i] < 100000){
						tempInput = new byte[chapterInfo.chapterLengths[i]];
					}
					else{
						// too large to hold: the text is read without the entry's pictures
						continue;
					}
					inputStream.read(tempInput);
					String[] xmlOut = splitXml(new String(tempInput, "UTF-8"));
					int startOffset = 0, length = 0;
					String chapterTitle = "";
					for(int j = 0; j < xmlOut.length; j++){
						String segment = xmlOut[j];
						if(segment.startsWith("<text")){
							int index = segment.indexOf("offset");
							// Takes the digits between offset=" and the next quote. For example,
							// <text offset="120" length="40" gives 120 and 40, and a following
							// <img is then recorded at 160, the end of that text run.
							startOffset = Integer.parseInt(segment.substring(index + "offset=\"".length(), segment.indexOf("\"", index + "offset=\"".length() + 1)));
							index = segment.indexOf("length");
							length = Integer.parseInt(segment.substring(index + "length=\"".length(), segment.indexOf("\"", index + "length=\"".length() + 1)));
						}
						else if(segment.startsWith("<img")){
							int index = segment.indexOf("src");
							String chapterTitle2 = segment.substring(index + "src=\"".length(), segment.indexOf("\"", index + "src=\"".length() + 1));
							chapterInfo.bookmarks.addElement(chapterTitle2);
							chapterInfo.bookmarks.addElement(new Integer(startOffset + length));
						}
					}
				}
				else if(chapterInfo.chapterTitles[i].endsWith(".txt")){
					// The .txt entry gives the text's start inside the container and its byte
					// length. fileSize keeps that length as a string for getCount.
					chapterInfo.height = chapterInfo.chapterStarts[i];
					chapterInfo.currentChapter = chapterInfo.chapterLengths[i];
					fileSize = "" + chapterInfo.currentChapter;
				}
			}
			close();

		} catch (Exception e) {
			e.printStackTrace();
		}
		finally{
			try{
				close();
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	/**
	 * Reads the outer header and the first table entry from the standalone chapter file. It keeps
	 * the key and text fields, and treats the entry's flag byte value 1 as encryption. It returns
	 * false on a read failure unless an earlier call had set the flag.
	 */
	public boolean openStream(){
		try {
			fullPath = parentPath + "/" + chapterTitle + ".chapter";
			open(fullPath);
			//header
			inputStream.read(magicBuf);
			header = new String(magicBuf, "UTF-8");
			inputStream.read(countBuf);
			xorKey = ByteUtil.bytesToInt(countBuf);
			inputStream.read(idBuf);
			bookId2 = new String(idBuf, "UTF-8");
			inputStream.read(titleBuf);
			title = new String(titleBuf, "UTF-8");
			inputStream.read(authorBuf);
			author2 = new String(authorBuf, "UTF-8");
			
			// The count and the first entry's name and start are read only to advance the stream
			// to the flag byte.
			inputStream.read(chapterCountBuf);
			inputStream.read(nameBuf);
			new String(nameBuf, "UTF-8").trim();
			inputStream.read(sizeBuf);
			ByteUtil.bytesToInt(sizeBuf);
			inputStream.read(flagBuf);
			byte codes = flagBuf[0];
			if(codes == 0x1)
				encrypted = true;
			else 
				encrypted = false;
			close();
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		finally{
			try{
				close();
			}
			catch(Exception ex){
			}
		}
		return encrypted;
	}
	/**
	 * Takes the chapterNumber-th item from getChapters as chapterInfo, then scans the outer table
	 * for the entry whose name without its 4-character extension ends the item's id. For example,
	 * an entry named ch01.npb matches an id ending in ch01. A match records the entry name, sets
	 * hasBookmark from its flag byte and stores its index. With no match, hasBookmark and
	 * chapterIndex2 keep their previous values.
	 */
	public boolean checkBookmark(int chapterNumber){
		try {
			chapterInfo = (ChapterInfo)getChapters().elementAt(chapterNumber);
			open(fullPath);
			ByteUtil.skipBytes(inputStream, headerSize);
			inputStream.read(chapterCountBuf);
			int count = ByteUtil.bytesToInt(ByteUtil.copyBytes(chapterCountBuf, 0, intSize));
			
			String tempString = "";
			for(int i = 0; i < count; i++){
				inputStream.read(nameBuf);
				tempString = new String(nameBuf, "UTF-8").trim();
				inputStream.read(sizeBuf);
				ByteUtil.bytesToInt(sizeBuf);
				inputStream.read(flagBuf);
				byte codes = flagBuf[0];
				inputStream.read(offsetBuf);
				int length = ByteUtil.bytesToInt24(offsetBuf);
				if(chapterInfo.publisher.endsWith(tempString.substring(0, tempString.length() - ".npb".length()))){
					chapterInfo.name = tempString;
					if(codes == 0x1)
						hasBookmark = true;
					else 
						hasBookmark = false;
					chapterIndex2 = i;
					break;
				}
			}
			close();

		} catch (Exception e) {
			e.printStackTrace();
		}
		finally{
			close();
		}
		return hasBookmark;
	}

	/**
	 * Depends on checkBookmark having set chapterInfo, chapterIndex2 and hasBookmark, as
	 * layoutPage does. It seeks to the chosen entry, jumps to the nested container it points at,
	 * and parses that container's table like save does.
	 */
	public void openChapter(int chapterNumber){
		chapterTitle = chapterInfo.publisher;
		chapterLink = chapterInfo.coverUrl;
		damaged = false;
		try {
			open(fullPath);
			// read this chapter's entry in the outer table, then jump to its embedded container
			int offset = headerSize + counterSize + chapterIndex2 * entryStride;
			ByteUtil.skipBytes(inputStream, offset);
			chapterInfo.width = offset;
			inputStream.read(nameBuf);
			new String(nameBuf, "UTF-8").trim();
			inputStream.read(sizeBuf);
			int size = ByteUtil.bytesToInt(sizeBuf);
			inputStream.read(flagBuf);
			byte codes = flagBuf[0];
			inputStream.read(offsetBuf);
			int length = ByteUtil.bytesToInt24(offsetBuf);
				if(hasBookmark){
					int keyInt = Integer.parseInt(AppContext.session.uid);
					// Only the outer entry is unmasked here, full 32 bits for the start and low 24
					// bits for the length; the nested table below is read as stored.
					size ^= keyInt ^ xorKey;
					length ^= (keyInt ^ xorKey) & 0x00ffffff;
				}
				ByteUtil.skipBytes(inputStream, size - offset - entryStride);
				chapterInfo.width += size - offset;

			ByteUtil.skipBytes(inputStream, headerSize);
			inputStream.read(chapterCountBuf);
			chapterInfo.chapterCount = ByteUtil.bytesToInt(ByteUtil.copyBytes(chapterCountBuf, 0, intSize));
			if(chapterInfo.chapterCount > 10000){
				damaged = true;
				return;
			}
			String tempString = "";
			chapterInfo.chapterTitles = new String[chapterInfo.chapterCount];
			chapterInfo.chapterStarts = new int[chapterInfo.chapterCount];
			chapterInfo.chapterOffsets = new int[chapterInfo.chapterCount];
			chapterInfo.chapterLengths = new int[chapterInfo.chapterCount];

			for(int i = 0; i < chapterInfo.chapterCount; i++){
				inputStream.read(nameBuf);
				chapterInfo.chapterTitles[i] = new String(ByteUtil.copyBytes(nameBuf, 0, entryNameLen)).trim();
				inputStream.read(sizeBuf);
				chapterInfo.chapterStarts[i] = ByteUtil.bytesToInt(sizeBuf);
				inputStream.read(flagBuf);
				chapterInfo.chapterOffsets[i] = flagBuf[0];
				inputStream.read(offsetBuf);
				
				chapterInfo.chapterLengths[i] = ByteUtil.bytesToInt24(offsetBuf);
				
			}
			byte[] tempInput = null;
			for(int i = 0; i < chapterInfo.chapterCount; i++){
				if(chapterInfo.chapterTitles[i].endsWith(".xml")){
					// Unlike save, no size limit is applied to .xml entries here.
					tempInput = new byte[chapterInfo.chapterLengths[i]];
					inputStream.read(tempInput);
					String[] xmlOut = splitXml(new String(tempInput, "UTF-8"));
										
					int startOffset = 0, len = 0;
					String str = "";
					for(int j = 0; j < xmlOut.length; j++){
						String segment = xmlOut[j];
						if(segment.startsWith("<text")){
							int index = segment.indexOf("offset");
							startOffset = Integer.parseInt(segment.substring(index + "offset=\"".length(), segment.indexOf("\"", index + "offset=\"".length() + 1)));
							index = segment.indexOf("length");
							len = Integer.parseInt(segment.substring(index + "length=\"".length(), segment.indexOf("\"", index + "length=\"".length() + 1)));
						}
						else if(segment.startsWith("<img")){
							int index = segment.indexOf("src");
								chapterInfo.bookmarks.addElement(segment.substring(index + "src=\"".length(), segment.indexOf("\"", index + "src=\"".length() + 1)));
								chapterInfo.bookmarks.addElement(new Integer(startOffset + len));
						}
					}
				}
				else if(chapterInfo.chapterTitles[i].endsWith(".txt")){
					chapterInfo.height = chapterInfo.chapterStarts[i];
					chapterInfo.currentChapter = chapterInfo.chapterLengths[i];
				}
			}
		

			close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally{
			try{
				close();
			}
			catch(Exception ex){
				ex.printStackTrace();
			}
		}
	}
	/**
	 * Keeps only the text between <chapter> and </chapter> and splits it on '>', so each tag
	 * becomes one segment without its closing bracket. The substring runs outside the try, so text
	 * without the closing tag throws to the caller, whose catch ends its parse.
	 */
	private String[] splitXml(String base){
		String[] split = null;
		int start = base.indexOf("<chapter>") + "<chapter>".length();
		base = base.substring(start, base.indexOf("</chapter>"));
		try{
			
			split = split(base, ">");
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return split;
	}
	public void clear(){}
	/**
	 * Recreates the shared buffers and then opens either the first chapter or the one in the
	 * last-read record. In the second case, totalSize is set to the saved offset so the next
	 * forward layout starts there.
	 */
	public void reload(){
		magicBuf = new byte[intSize];
		countBuf = new byte[intSize];
		idBuf = new byte[blockSize];
		titleBuf = new byte[hashSize];
		authorBuf = new byte[hashSize];
		chapterCountBuf = new byte[4];
		nameBuf = new byte[entryNameLen];
		sizeBuf = new byte[flagSize];
		flagBuf = new byte[versionSize];
		offsetBuf = new byte[offsetSize];		
		if(autoBookmark == null){
			chapterIndex = 0;
			openChapter(chapterIndex);
		}
		else{
			chapterIndex = autoBookmark.chapterIndex;
			chapterTitle = autoBookmark.chapterTitle;
			openChapter(chapterIndex);
			chapterInfo.totalSize = autoBookmark.offset;
		}
	}
	/**
	 * Reads the outer table's first entry and parses its bytes as UTF-8 XML. It returns one
	 * ChapterInfo per child of <chapters>, with capt as author, id as publisher and the element
	 * text as coverUrl. Children not named item still add an empty ChapterInfo, which keeps
	 * indexes in line with checkBookmark's chapterNumber. On failure the list holds whatever was
	 * parsed so far.
	 */
	public Vector getChapters(){
		Vector chapters = new Vector();
		byte[] tempTxt = null;
		String tempString = null;
		try{
			open(fullPath);
			
			// the first entry of the outer table holds the chapter list
			int offset = headerSize + counterSize, length = 0;
			ByteUtil.skipBytes(inputStream, offset);
			inputStream.read(nameBuf);
			tempString = new String(nameBuf, "UTF-8").trim();
			inputStream.read(sizeBuf);
			int size = ByteUtil.bytesToInt(sizeBuf);
			inputStream.read(flagBuf);
			byte codes = flagBuf[0];
			inputStream.read(offsetBuf);
			length = ByteUtil.bytesToInt24(offsetBuf);

			// After reading entry 0 the stream is at offset + 48, so this skip lands on the
			// entry's start.
			ByteUtil.skipBytes(inputStream, size - offset - entryStride);
			tempTxt = new byte[length];
			inputStream.read(tempTxt);
			tempString = null;
			InputStreamReader reader = new InputStreamReader(new ByteArrayInputStream(tempTxt), "UTF-8");
			XmlReader tempReader = new XmlReader(reader);
			XmlDocument doc = new XmlDocument();
			doc.parse(tempReader);
			Vector list = NodeFilter.childElements(doc.getRoot());
			for(int j = 0; j < list.size(); j++){
				Element child = (Element)list.elementAt(j);
				if(child.getName().equals("chapters")){
					Vector chapterList = NodeFilter.childElements(child);
					for(int i = 0; i < chapterList.size(); i++){
						child = (Element)chapterList.elementAt(i);
						ChapterInfo chapterInfo = new ChapterInfo();
						if(child.getName().equals("item")){
							chapterInfo.author = child.getValue("capt").getValue();
							chapterInfo.publisher = child.getValue("id").getValue();
							chapterInfo.coverUrl = child.getText();
						}
						chapters.addElement(chapterInfo);
					}
				}
			}
			close();

		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		finally{
			try {
				close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return chapters;
	}

	/**
	 * Loads the single last-read record and copies its text into status. A file whose content has
	 * no field separator, such as an empty one, yields null, as does a missing file or a parse
	 * failure.
	 */
	public Bookmark readBookmark(){
		Bookmark saved = null;
		FileConnection fcon = null;
		DataInputStream input = null;
		try {
			fcon = (FileConnection)Connector.open(parentPath + "/" + bookId + autoBookmarkSuffix, Connector.READ);
			if(fcon.exists()){
				// Open the file's input stream and read it
				// into the byte[] buffer
				input = new DataInputStream(fcon.openInputStream());
				// Reads the whole file in one call; fileSize is narrowed to int.
				byte[] buffer = new byte[(int) fcon.fileSize()];
				input.read(buffer);
				String text = new String(buffer, "UTF-8");
				String[] split = split(text, "#%*");
				if(split.length == 1)return saved;
				saved = new Bookmark();
				saved.chapterIndex = Integer.parseInt(split[0]);
				saved.offset = Integer.parseInt(split[1]);
				saved.text = split[2];
				saved.date = split[3];
				saved.chapterTitle = split[4];
				saved.chapterLink = split[5];
				status = saved.text;
			} 
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		finally{
			try {
				if (input != null) {
					input.close();
					input = null;
				}
				if (fcon != null) {
					fcon.close();
					fcon = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return saved;

	}
	/**
	 * True once the forward window's end has reached the text length.
	 */
	public boolean isAtEnd(){
		return chapterInfo.totalSize == chapterInfo.currentChapter;
	}
	public boolean isAtStart(){
		return chapterInfo.lastRead == 0;
	}
	/**
	 * Rewrites the whole bookmark list: records are joined with the record separator and their six
	 * fields with the field separator. Parsing back in getBookmarks relies on no field containing
	 * either separator. It returns true only if the bytes were written without an exception.
	 */
	private boolean writeBookmarks(Vector items){
		FileConnection fcon = null;
		DataOutputStream output = null;
		boolean result = false;
		String itemsString = "";
		try {
			fcon = (FileConnection)Connector.open(parentPath + "/" + bookId + bookmarkSuffix, Connector.READ_WRITE);

			// Recreate the file so that its old content is replaced
			if (!fcon.exists()) {
				fcon.create();  // create the file
			}
			else {
				fcon.delete();
				fcon.create();
			}

			// Fields are separated by "#%*", records by "*%#"
			for(int i = 0; i < items.size(); i++){
				Bookmark item = (Bookmark)items.elementAt(i);
				itemsString += String.valueOf(item.chapterIndex) + "#%*" + String.valueOf(item.offset) + "#%*" + item.text + "#%*" + item.date + "#%*" + item.chapterTitle + "#%*" + item.chapterLink;
				if(i != items.size() - 1)
					itemsString += "*%#";
			}
			byte[] bufBytes = itemsString.getBytes("UTF-8");

			// Open an output stream for the selected file and
			// write the file
			output = new DataOutputStream(fcon.openOutputStream());
			output.write(bufBytes);
			result = true;
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		finally{
			try {
				if (output != null) {
					output.close();
					output = null;
				}
				if (fcon != null) {
					fcon.close();
					fcon = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;

	}	
	/**
	 * Overwrites the last-read file with one six-field record dated now. It also mirrors the
	 * values into autoBookmark and status so reload can resume without rereading the file.
	 */
	public boolean saveBookmark(int chapterIndex, int offset, String text, String chapterTitle, String chapterLink){
		FileConnection fcon = null;
		DataOutputStream output = null;
		boolean result = false;
		try {
			fcon = (FileConnection)Connector.open(parentPath + "/" + bookId + autoBookmarkSuffix, Connector.READ_WRITE);

			// Recreate the file so that its old content is replaced
			if (!fcon.exists()) {
				fcon.create();  // create the file
			}
			else {
				fcon.delete();
				fcon.create();
			}
			String itemsString = "";

			itemsString += String.valueOf(chapterIndex) + "#%*" + String.valueOf(offset) + "#%*" + text + "#%*" + ByteUtil.getDateString() + "#%*" + chapterTitle + "#%*" + chapterLink;
			byte[] bufBytes = itemsString.getBytes("UTF-8");

			// Open an output stream for the selected file and
			// write the file
			output = new DataOutputStream(fcon.openOutputStream());
			output.write(bufBytes);
			if(autoBookmark == null)
				autoBookmark = new Bookmark();
			autoBookmark.chapterIndex = chapterIndex;
			autoBookmark.offset = offset;
			autoBookmark.text = text;
			autoBookmark.chapterTitle = chapterTitle;
			autoBookmark.chapterLink = chapterLink;
			status = text;
			result = true;
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		finally{
			try {
				if (output != null) {
					output.close();
					output = null;
				}
				if (fcon != null) {
					fcon.close();
					fcon = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;

	}
	/**
	 * Keeps the list newest first. A bookmark with the same chapter and offset is replaced and
	 * moved to the front. A new one is inserted at the front, and the oldest is dropped when the
	 * list exceeds 20, for example 20 existing plus 1 new leaves 20.
	 */
	public Vector addBookmark(int chapterIndex, int offset, String text, String chapterTitle, String chapterLink){
		Vector items = new Vector();
		try{
			items = getBookmarks();
			Bookmark item = new Bookmark();
			item.chapterIndex = chapterIndex;
			item.offset = offset;
			item.text = text;
			item.date = ByteUtil.getDateString();
			item.chapterTitle = chapterTitle;
			item.chapterLink = chapterLink;
			boolean hasExisted = false;
			for(int i = 0; i < items.size(); i++){
				Bookmark item2 = (Bookmark)items.elementAt(i);
				if(item2.chapterIndex == chapterIndex && item2.offset == offset){
					items.removeElement(item2);
					items.insertElementAt(item, 0);
					hasExisted = true;
					break;
				}
			}
			if(!hasExisted){
				items.insertElementAt(item, 0);
				if(items.size() > 20){
					items.removeElementAt(items.size() - 1);
				}
			}
			writeBookmarks(items);
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return items;

	}
	/**
	 * Parses the bookmark file into Bookmark objects in stored order and returns an empty list
	 * when the file is absent.
	 */
	public Vector getBookmarks(){
		Vector items = new Vector();
		String tempString = "";
		DataInputStream is = null;
		FileConnection fcon = null;
		try {
			fcon = (FileConnection)Connector.open(parentPath + "/" + bookId + bookmarkSuffix, Connector.READ);
			if (fcon.exists()) {
				is = new DataInputStream(fcon.openInputStream());
				byte[] buf = new byte[(int)fcon.fileSize()];
				is.read(buf);
				tempString = new String(buf, "UTF-8");
				String[] bookmark = split(tempString, "*%#");
				for(int i = 0; i < bookmark.length; i ++){
					
					Bookmark itemInfo = new Bookmark();
					String[] split = split(bookmark[i], "#%*");
					// A record with no field separator, such as the single empty record from an
					// empty file, ends parsing.
					if(split.length == 1)break;
					itemInfo.chapterIndex = Integer.parseInt(split[0]);
					itemInfo.offset = Integer.parseInt(split[1]);
					itemInfo.text = split[2];
					itemInfo.date = split[3];
					itemInfo.chapterTitle = split[4];
					itemInfo.chapterLink = split[5];
					items.addElement(itemInfo);
				}
			} 
			else{
				return items;
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		finally{
			try {
				if (is != null) {
					is.close();
					is = null;
				}
				if (fcon != null) {
					fcon.close();
					fcon = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return items;
	}
	/**
	 * An index past the end leaves the file untouched, and a negative index throws inside the try
	 * and is only printed. The returned list is what the file held, minus the removed item.
	 */
	public Vector deleteBookmark(int index){
		Vector items = new Vector();
		try{
			items = getBookmarks();
			if(index <= items.size() - 1){
				items.removeElementAt(index);
				writeBookmarks(items);
			}
		
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return items;

	}
	/**
	 * An unlocked book reads the chapter from inside the main container through checkBookmark then
	 * openChapter. Otherwise the chapter's own file is parsed by save. Either way the page starts
	 * at the saved byte offset and is laid out forward.
	 */
	public ListPair layoutPage(Bookmark autoBookmark, Font font, int width){
		chapterIndex = autoBookmark.chapterIndex;
		if(unlocked){
			checkBookmark(chapterIndex);
			openChapter(chapterIndex);
		}
		else{
			chapterTitle = autoBookmark.chapterTitle;
			chapterLink = autoBookmark.chapterLink;
			save();
		}
		chapterInfo.totalSize = autoBookmark.offset;
		return layoutAt(1, font, width);
	}

	public ListPair layoutBook(Font font, int width, int size){
		// size is a byte offset into the text; an odd value would split a UTF-16 character.
		chapterInfo.totalSize = size;
		return layoutAt(1, font, width);
	}

	public ListPair layoutLine(int percent, Font font, int width){
		// position is kept even because the text is UTF-16
		chapterInfo.totalSize = (chapterInfo.currentChapter >> 1) * percent / 100 << 1;
		return layoutAt(1, font, width);
	}


	/**
	 * Finds the book file's directory by the last '/' in fullPath. The book and its two bookmark
	 * files are deleted singly when the directory's last 12 characters contain the folder name
	 * below; otherwise the whole directory is removed. A directory path shorter than 12 characters
	 * throws and is only printed.
	 */
	public void deleteFiles(){
		String fileUrl = "";
		try{
			String resourceUrl = fullPath;
				for(int i = resourceUrl.length() -1; i > 0; i--){
					if(resourceUrl.charAt(i) == '/'){
						fileUrl = resourceUrl.substring(0, i);
						break;
					}
				}
				// books in the shared folder are deleted file by file, others with their directory
				if(fileUrl.substring(fileUrl.length() - 12, fileUrl.length()).indexOf("hipporeader") != - 1){
					FileUtils.deleteFile(fullPath);
					String bookmarkPath = parentPath + "/" + bookId + bookmarkSuffix;
					if(FileUtils.fileExists(bookmarkPath))
						FileUtils.deleteFile(bookmarkPath);
					bookmarkPath = parentPath + "/" + bookId + autoBookmarkSuffix;
					if(FileUtils.fileExists(bookmarkPath))
						FileUtils.deleteFile(bookmarkPath);
				}
				else
					FileUtils.deleteDirectory(fileUrl);
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}
	// the shelf's list is built on the thread that opened a book and on the one that leaves the reader: one at a time,
	// as both read through this book's one stream
	public synchronized Image getImage(int position){
		try {
			// A cover image file beside the book is preferred; only without it is the container
			// searched.
			String coverPath = parentPath + "/" + bookId + ".png";
			if(!FileUtils.fileExists(coverPath)){
			open(fullPath);
			ByteUtil.skipBytes(inputStream, headerSize);
			inputStream.read(chapterCountBuf);
			int count = ByteUtil.bytesToInt(ByteUtil.copyBytes(chapterCountBuf, 0, intSize));
			String tempString = "";
			int start = 0, length = 0;
			for(int i = 0; i < count; i++){
				inputStream.read(nameBuf);
				tempString = new String(nameBuf, "UTF-8").trim();
				inputStream.read(sizeBuf);
				int size = ByteUtil.bytesToInt(sizeBuf);
				inputStream.read(flagBuf);
				byte codes = flagBuf[0];
				inputStream.read(offsetBuf);
				int length2 = ByteUtil.bytesToInt24(offsetBuf);
				if(tempString.toLowerCase().indexOf("35_50.png") != - 1){
					// After entry i the stream is at 88 + 4 + (i + 1) * 48, so this skip lands on
					// the entry's start. The search stops at the first name containing the
					// pattern; with no match, cover keeps its earlier value.
					ByteUtil.skipBytes(inputStream, size - 4 - headerSize - (i + 1) * entryStride);
					byte[] tempTxt = new byte[length2];
					inputStream.read(tempTxt);
					cover = Image.createImage(tempTxt, 0, tempTxt.length);
					break;
				}
				else continue;
				
			}
			}
			else{
				open(coverPath);
				byte[] tempTxt = new byte[(int)connection.fileSize()];
				inputStream.read(tempTxt);
				cover = Image.createImage(tempTxt, 0, tempTxt.length);
				close();
			}
			close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally{
			try{
				close();
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
		return cover;
	}
	/**
	 * Unlocked books report the text length parsed by openChapter. Others report the fileSize
	 * string set by save, which throws NumberFormatException if it is not a number.
	 */
	public int getCount(){
		if(unlocked)
			return chapterInfo.currentChapter;
		else
			return Integer.parseInt(fileSize);
	}
	/**
	 * Sets the start of the current page window, the end that a backward layout in layoutAt reads
	 * up to.
	 */
	public void setStartOffset(int index){
		chapterInfo.lastRead = index;
	}
	/**
	 * Sets the end of the current page window, where the next forward layout in layoutAt begins.
	 */
	public void setEndOffset(int page){
		chapterInfo.totalSize = page;
	}
}
