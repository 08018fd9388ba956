/*
 * Holds ordered content as a list of pieces with a parallel buffer of type codes, one char per
 * piece; type 4 marks a child Element and every other type holds a String. parse fills it from a
 * parser's events, recursing into child elements until an end or bound event. writeElements
 * serializes the pieces in order, and getText joins the text pieces.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Vector;

/**
 * Ordered content of typed pieces: child elements and text.
 */
public class MarkedText {
	
	/**
	 * Both are created together on the first insert and kept the same length, so index i in one
	 * matches index i in the other.
	 */
	protected Vector elements;
	protected StringBuffer elementTypes;
		
	public MarkedText() { }
	
		
	//------------------------------------------------------------------------

	public void insert(int position, int type, Object obj) {
		// Null pieces are rejected, so events without text cannot be stored.
		if(obj == null) throw new NullPointerException();
		if(elements == null) {
			elements = new Vector();
			elementTypes = new StringBuffer();
		}

		// An Element piece gets this object as its parent; every other type must be a String.
		if(type == 4) {
			if(!(obj instanceof Element)) {
				throw new RuntimeException("Element obj expected)");
			}
			((Element)obj).setParent(this);
		} else {
			if(!(obj instanceof String)) {
				throw new RuntimeException("String expected");
			}
		}
		
		// The Vector insert runs first; a position outside 0..size() throws there, leaving the
		// type buffer unchanged.
		elements.insertElementAt(obj, position);
		elementTypes.insert(position, (char)type);
	}


	public void addElement(int type, Object obj) {
		insert(size(), type, obj);
	}

	/**
	 * Makes a detached element: it is not added to this content and no parent is set.
	 */
	public Element createElement(String ns, String tag) {
		Element element = new Element();
		
		element.namespace = (ns == null) ? "" : ns;
		element.name = tag;
		
		return element;
	}
		
	public Object elementAt(int pos) {
		return elements.elementAt(pos);
	}
	
	//------------------------------------------------------------------------

	public int size() {
		// Reports 0 before the first insert, while elementAt and getType would throw on the null
		// fields.
		return (elements == null) ? 0 : elements.size();
	}

	public Element getNode(int index) {
		Object piece = elementAt(index);
		return (piece instanceof Element) ? (Element) piece : null;
	}

	public String getText() {
		StringBuffer sb = new StringBuffer();
		int nNodes = size();
		for (int i = 0; i < nNodes; i++) {
			// The mask 0x180 selects types 128 and 256; for pieces [128 "a", 2 "x", 256 "b"] the
			// result is "ab", and type 2 is skipped.
			if ((getType(i) & 0x180) != 0) {
				// text-class pieces contribute their string
				sb.append(getString(i));
			} else if (getType(i) == 4) {
				throw new RuntimeException("not text-only content!");
			}
		}
		return sb.toString();
	}

	public String getString(int index) {
		return ((getType(index) & 0x180) != 0) 
				? (String) elementAt(index) : null;
	}


	public int getType(int piece) {
		return elementTypes.charAt(piece);
	}

	
	
	
	/**
	 * Only peeks at end and bound events, leaving them for the caller; other events are read here
	 * or by the child's own parse.
	 */
	public void parse(Expectation parser) throws IOException {
		boolean boundHit = false;
		do {
			ParseEvent event = parser.peekEvent();

			switch(event.getType()) {
				case 8: 
				case 16:
					boundHit = true;
					break;

				case 64: 
					String ns = event.getNamespace();
					// The event's prefix is used as the new element's name.
					String tag = event.getPrefix();
					
					Element node = createElement(ns, tag);
					node.setAttributes(event.getAttributes());
					addElement(4, node);
					node.parse(parser);
					break;

				default:
					// Stores the event's own type code with its text, then consumes the event.
					addElement(event.getType(), event.getText());
					parser.readEvent();
					break;
			}
		} while (!boundHit);
	}

	/** 
	 * print text clip for whole object
	 */
	public String toString() {
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			MarkupWriter writer = new MarkupWriter(new OutputStreamWriter(buffer));
			
			this.writeTo(writer);
			writer.close();
			// Decodes with the platform default charset, the same one the writer used.
			return new String(buffer.toByteArray());
		} catch (IOException e) {
			throw new RuntimeException(e.toString());
		}
	}
	
	/** 
	 * print text clip for whole object in the given encoding
	 */
	public String toStringInCharset(String enc) {
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			// An unknown encoding throws UnsupportedEncodingException, an IOException, which is
			// rethrown as a RuntimeException.
			MarkupWriter writer = new MarkupWriter(new OutputStreamWriter(buffer, enc));
			
			this.writeTo(writer);
			writer.close();
			
			return new String(buffer.toByteArray(), enc);
		} catch (IOException e) {
			throw new RuntimeException(e.toString());
		}
	}
	

	public void writeTo(XmlSerializer writer) throws IOException {
		writeElements(writer);
		// Only this top-level call flushes; writeElements does not, so it can be nested inside
		// child element output.
		writer.flush();
	}

	public void writeElements(XmlSerializer writer) throws IOException {
		if(this.elements == null) return;
		
		final int nCount = elements.size();
		for(int i=0; i<nCount; i++) {
			int type = getType(i);
			
			Object content = elements.elementAt(i);
			switch(type) {
				case 4:
					((Element)content).writeTo(writer);
					break;
					
			    // Types 128 and 256 go to write; any other non-element type goes to
			    // writeCharacterData with its type code.
			    case 128:
			    case 256:
			        writer.write((String)content);
			        break;
			        
				default:
					writer.writeCharacterData(type, (String)content);
					break;
			}
		}
	}

}
