/*
 * Turns UTF-8 XML replies into charge data. parseForm reads a single form reply into a new
 * ChargeItem whose formItems hold InputField and CategoryInfo entries. parseCharges reads a charge
 * list reply, sets sid and msg on this object, and appends one ChargeItem per list entry to
 * chargeItems. Both walk only direct child elements through NodeFilter, and both print and swallow
 * any exception, so a failed parse keeps whatever was filled in before the failure.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.Vector;

public class ResponseParser {
	/**
	 * Set only by parseCharges, sid from the root's sid attribute and msg from a msg child; a
	 * reply without them leaves the earlier values in place.
	 */
	public String msg, sid;
	/**
	 * parseCharges only appends to this list and never empties it, so clearItems is needed before
	 * reading a fresh list.
	 */
	public Vector chargeItems = new Vector();

	public void clearItems() {
		if (chargeItems != null) {
			this.chargeItems.removeAllElements();
		}
	}

	/**
	 * Unlike clearItems, this also sets the list to null, after which the null checks in both
	 * methods skip it.
	 */
	public void release() {
		if (this.chargeItems != null) {
			this.chargeItems.removeAllElements();
			this.chargeItems = null;
		}
	}

	public ChargeItem parseForm(byte[] data) {
		ChargeItem charge = new ChargeItem();

		InputStreamReader ins = null;
		try {
			Element elem;
			XmlReader reader2 = null;
			ins = new InputStreamReader(new ByteArrayInputStream(data),
					"UTF-8");
			reader2 = new XmlReader(ins);

			XmlDocument doc = new XmlDocument();
			doc.parse(reader2);

			elem = doc.getRoot();

			// Only direct children of the root are read, and elements with other names are
			// skipped.
			Vector children = NodeFilter.childElements(elem);

			for (int i = 0; i < children.size(); i++) {
				Element subElem = (Element) children.elementAt(i);
				if (subElem.getName().equals("title")) {
					charge.title = subElem.getText(); // title
				} else if (subElem.getName().equals("text")) {
					// A text element with an alert attribute writes charge.title just as a title
					// element does, so whichever comes later in the document wins.
					if (null != subElem.getValue("alert")) { // 提示
						// 可以将提示数据提取出来
						charge.title = subElem.getText();
					}
				} else if (subElem.getName().equals("input")) {
					// Each attribute is copied only when present, so a missing one keeps
					// InputField's default; maxlength and minlength stay strings.
					InputField input = new InputField();
					XmlAttribute xa;
					xa = subElem.getValue("title");
					if (null != xa) {
						input.title = xa.getValue();
					}
					xa = subElem.getValue("name");
					if (null != xa) {
						input.name = xa.getValue();
					}
					xa = subElem.getValue("value");
					if (null != xa) {
						input.value = xa.getValue();
					}
					xa = subElem.getValue("type");
					if (null != xa) {
						input.type = xa.getValue();
					}
					xa = subElem.getValue("maxlength");
					if (null != xa) {
						input.maxLength = xa.getValue();
					}
					xa = subElem.getValue("minlength");
					if (null != xa) {
						input.minLength = xa.getValue();
					}
					xa = subElem.getValue("tips");
					if (null != xa) {
						input.tips = xa.getValue();
					}
					charge.formItems.addElement(input);
				} else if (subElem.getName().equals("select")) {
					// Select mapping as coded: the title attribute goes to label, name to link and
					// tips to type.
					CategoryInfo selector = new CategoryInfo();
					XmlAttribute xa;
					xa = subElem.getValue("title");
					if (null != xa) {
						selector.label = xa.getValue();
					}
					xa = subElem.getValue("name");
					if (null != xa) {
						selector.link = xa.getValue();
					}
					xa = subElem.getValue("tips");
					if (null != xa) {
						selector.type = xa.getValue();
					}

					Vector children_select = NodeFilter
							.childElements(subElem);
					TextEntry ddo = null;
					for (int j = 0; j < children_select.size(); j++) {
						// elem is reused for the option elements; the root is not needed once its
						// children have been collected.
						elem = (Element) children_select.elementAt(j);
						// For each option, the value attribute goes to label, the selected
						// attribute to value and the element text to hint; options keep document
						// order.
						ddo = new TextEntry();
						xa = elem.getValue("value");
						if (null != xa) {
							ddo.label = xa.getValue();
						}
						xa = elem.getValue("selected");
						if (null != xa) {
							ddo.value = xa.getValue();
						}
						ddo.hint = elem.getText();
						selector.entries.addElement(ddo);
					}
					charge.formItems.addElement(selector);
				}
			}

			// type becomes form only when the loop finishes without an exception.
			charge.type = "form";
		} catch (Exception e) {
			e.printStackTrace();
		}

		return charge;
	}

	/**
	 * 
	 * @param data
	 *            XML数据
	 */
	public void parseCharges(byte[] data) {
		InputStreamReader ins = null;
		try {
			XmlDocument doc = null;
			Element elem;
			XmlReader reader2 = null;
			ins = new InputStreamReader(new ByteArrayInputStream(data),
					"UTF-8");
			reader2 = new XmlReader(ins);

			doc = new XmlDocument();
			doc.parse(reader2);

			elem = doc.getRoot();
			// sid is read from an attribute of the root element, not from a child element.
			if (elem.getValue("sid") != null) {
				this.sid = elem.getValue("sid").getValue();
			}

			Vector children = NodeFilter.childElements(elem);

			for (int i = 0; i < children.size(); i++) {
				Element subElem = (Element) children.elementAt(i);
				if (subElem.getName().equals("msg")) {
					msg = subElem.getText();
				} else if (subElem.getName().equals("chargelist")) {
					Vector children_item = NodeFilter
							.childElements(subElem);
					// Each chargelist child becomes one ChargeItem built from its attributes and
					// is appended in document order.
					for (int j = 0; j < children_item.size(); j++) {
						elem = (Element) children_item.elementAt(j);
						ChargeItem ci = new ChargeItem();
						XmlAttribute xa = elem.getValue("name");
						if (null != xa) {
							ci.name = xa.getValue();
						}
						xa = elem.getValue("type");
						if (null != xa) {
							ci.type = xa.getValue();
						}
						xa = elem.getValue("id");
						if (null != xa) {
							ci.id = xa.getValue();
						}
						xa = elem.getValue("url");
						if (null != xa) {
							ci.url = xa.getValue();
						}
						xa = elem.getValue("text");
						if (null != xa) {
							ci.text = xa.getValue();
						}
						xa = elem.getValue("smsrept");
						if (null != xa) {
							// A non-numeric smsrept throws NumberFormatException, which ends the
							// whole parse in the catch below; items already appended stay, while
							// this one and all later ones are lost.
							ci.smsRept = Integer.parseInt(xa.getValue());
						}

						// Nested form content is read only when size() is nonzero; a text child
						// here overrides the text attribute read above, with no alert check.
						if (elem.size() != 0) {
							Vector children_item_sub = NodeFilter
									.childElements(elem);

							for (int k = 0; k < children_item_sub.size(); k++) {
								Element subElem2 = (Element) children_item_sub
										.elementAt(k);

								if (subElem2.getName().equals("title")) {
									ci.title = subElem2.getText(); // title
								} else if (subElem2.getName().equals("text")) {
									ci.text = subElem2.getText(); // text
								} else if (subElem2.getName().equals("input")) {
									InputField input = new InputField();
									XmlAttribute xa2;
									xa2 = subElem2.getValue("title");
									if (null != xa2) {
										input.title = xa2.getValue();
									}
									xa2 = subElem2.getValue("name");
									if (null != xa2) {
										input.name = xa2.getValue();
									}
									xa2 = subElem2.getValue("value");
									if (null != xa2) {
										input.value = xa2.getValue();
									}
									xa2 = subElem2.getValue("type");
									if (null != xa2) {
										input.type = xa2.getValue();
									}
									xa2 = subElem2.getValue("maxlength");
									if (null != xa2) {
										input.maxLength = xa2.getValue();
									}
									xa2 = subElem2.getValue("minlength");
									if (null != xa2) {
										input.minLength = xa2.getValue();
									}
									xa2 = subElem2.getValue("tips");
									if (null != xa2) {
										input.tips = xa2.getValue();
									}
									ci.formItems.addElement(input);
								} else if (subElem2.getName().equals("select")) {
									// Uses the same select and option mapping as parseForm.
									CategoryInfo selector = new CategoryInfo();
									XmlAttribute xa2;
									xa2 = subElem2.getValue("title");
									if (null != xa2) {
										selector.label = xa2.getValue();
									}
									xa2 = subElem2.getValue("name");
									if (null != xa2) {
										selector.link = xa2.getValue();
									}
									xa2 = subElem2.getValue("tips");
									if (null != xa2) {
										selector.type = xa2.getValue();
									}

									Vector children_select = NodeFilter
											.childElements(subElem2);
									TextEntry ddo = null;
									for (int m = 0; m < children_select.size(); m++) {
										elem = (Element) children_select
												.elementAt(m);
										ddo = new TextEntry();
										xa2 = elem.getValue("value");
										if (null != xa2) {
											ddo.label = xa2.getValue();
										}
										xa2 = elem.getValue("selected");
										if (null != xa2) {
											ddo.value = xa2.getValue();
										}
										ddo.hint = elem.getText();
										selector.entries.addElement(ddo);
									}
									ci.formItems.addElement(selector);
								}
							}
						}

						chargeItems.addElement(ci);
					}
				}
			}
		} catch (Exception e) {
			// The error is only printed; msg, sid and chargeItems keep whatever was set before the
			// failure.
			e.printStackTrace();
		}
	}
	
}
