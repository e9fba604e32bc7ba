/*
 * Loads key/value settings from the bundled asset poker_config.xml into a map and serves them
 * through typed getters. Through a single shared instance, init reads the asset once and passes
 * the stream to parseXML. parseXML keeps only the first connection element and stores each of its
 * direct param children under its name attribute, building nested child lists recursively. The
 * getters read from that map and fall back to false, "", 0 or an empty list when the map is
 * missing or lacks the key.
 */
package com.bralevo.xmlParser;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class JavaXMLParser {

    /**
     * Created lazily on the first getInstance call and reused afterwards.
     */
    static private JavaXMLParser pInstance = null;

    private JavaXMLParser() {}

    public static JavaXMLParser getInstance() {
        if (pInstance == null) {
            return pInstance = new JavaXMLParser();
        } else {
            return pInstance;
        }
    }

    private Map<String, JavaXMLNode> m_mapXML = null;
	private boolean m_bAlreadyInitialized = false;
	
    public void init(Context parentContext) {
		if (m_bAlreadyInitialized) {
		    return;
		}
		
		InputStream inputStream = null;
		try {
			// Set before the asset is opened, so later init calls return at once even if opening
			// or parsing failed.
			m_bAlreadyInitialized = true;
			
			AssetManager assetManager = parentContext.getAssets();
			inputStream = assetManager.open("poker_config.xml");

			parseXML(inputStream);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
    }

	public boolean GetXMLInitialized() {
		return m_bAlreadyInitialized;
	}

	public boolean GetXMLValueAsBool(String sXmlValueName) {
		if (m_mapXML != null && m_mapXML.containsKey(sXmlValueName) == true) {
			JavaXMLNode javaNode = m_mapXML.get(sXmlValueName);
			// Comparison is case-sensitive: "true" gives true, while "TRUE" or "1" give false.
			if (javaNode != null && !javaNode.m_sValue.isEmpty()) {
				return javaNode.m_sValue.equals("true");
			}
		}
		return false;
	}

    public String GetXMLValueAsString(String sXmlValueName) {
        if (m_mapXML != null && m_mapXML.containsKey(sXmlValueName) == true) {
            JavaXMLNode javaNode = m_mapXML.get(sXmlValueName);
			if (javaNode != null) {
				return javaNode.m_sValue;
			}
        }
        return "";
    }

	public int GetXMLValueAsInt(String sXMLValueName) {
		if (m_mapXML != null && m_mapXML.containsKey(sXMLValueName) == true) {
			JavaXMLNode javaNode = m_mapXML.get(sXMLValueName);
			if (javaNode != null) {
				// Integer.parseInt throws NumberFormatException when the stored text is not a
				// plain integer; a missing key gives 0.
				return Integer.parseInt(javaNode.m_sValue);
			}
		}
		return 0;
	}

	public ArrayList<JavaXMLNode> GetXMLValueAsList(String sXMLValueName) {
		if (m_mapXML != null && m_mapXML.containsKey(sXMLValueName) == true) {
            JavaXMLNode javaNode = m_mapXML.get(sXMLValueName);
			if (javaNode != null) {
				for (int i = 0; i < javaNode.m_lChildList.size(); ++i) {
					System.out.println("===== array child name is: " + javaNode.m_lChildList.get(i).m_sName);
					System.out.println("===== array child value is: " + javaNode.m_lChildList.get(i).m_sValue);
				}
                // Returns the node's own list rather than a copy, so callers share it with the
                // map.
                return javaNode.m_lChildList;
            }
        }
        return new ArrayList<JavaXMLNode>();
	}
	
	public void parseXML(InputStream xmlFile) {		
		try {
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder dBuilder;
			
			dBuilder = dbFactory.newDocumentBuilder();
			
			Document doc = dBuilder.parse(xmlFile);
			// Merges adjacent text nodes, so getTextContent below returns one continuous string
			// per element.
			doc.getDocumentElement().normalize();
			NodeList nList = doc.getElementsByTagName("connection");

			// Only the first connection element is read; when none exists, m_mapXML keeps its
			// earlier value, which is null before any successful parse.
			if (nList.getLength() > 0) {
                if (nList.item(0).getNodeType() == Node.ELEMENT_NODE) {
                	Element eParamElement;

					Node nChildNode = nList.item(0);
					NodeList nChilds = nChildNode.getChildNodes();

					// A fresh map replaces any earlier one, so a second parse drops the keys from
					// the first.
					m_mapXML = new HashMap<String, JavaXMLNode>();
					
					for (int i = 0; i < nChilds.getLength(); i++) {
						if (nChilds.item(i).getNodeType() == Node.ELEMENT_NODE) {
							eParamElement = (Element) nChilds.item(i);

							if (eParamElement != null && eParamElement.getNodeName().equals("param")) {
								JavaXMLNode newNode = new JavaXMLNode();
								// getTextContent joins the text of all descendants, so a param
								// holding nested params also carries their text and surrounding
								// whitespace.
								newNode.m_sValue = eParamElement.getTextContent();
								System.out.println("===== attr name key is: " + eParamElement.getAttribute("name"));
								if (HasChildNodes(eParamElement.getChildNodes())) {
									newNode.m_lChildList = new ArrayList<JavaXMLNode>();
									ParseChildsNodes(eParamElement.getChildNodes(), newNode.m_lChildList);
								}
								// Keyed by the name attribute; a later param with the same name
								// overwrites the earlier entry.
								m_mapXML.put(eParamElement.getAttribute("name"), newNode);
							}
						}
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * True when at least one direct child is an element, so params containing only text get no
	 * child list.
	 */
	private boolean HasChildNodes(NodeList newNodeList) {
		if (newNodeList == null) {
			return false;
		}
		
		for (int i = 0; i < newNodeList.getLength(); ++i) {
			if (newNodeList.item(i).getNodeType() == Node.ELEMENT_NODE) {
				return true;
			}
		}		
		return false;
	}
	
	/**
	 * Walks one level of param elements, recording name and text for each and recursing into any
	 * with element children to build the nested list.
	 */
	private void ParseChildsNodes(NodeList newNodeList, ArrayList<JavaXMLNode> newNode) {
		if (newNodeList == null || newNode == null) {
			return;
		}
		
		for (int i = 0; i < newNodeList.getLength(); ++i) {
			if (newNodeList.item(i).getNodeType() == Node.ELEMENT_NODE) {
				Element eParamElement = (Element) newNodeList.item(i);

				if (eParamElement != null && eParamElement.getNodeName().equals("param")) {
					JavaXMLNode newChildNode = new JavaXMLNode(); 
					newChildNode.m_sName = eParamElement.getAttribute("name");
					newChildNode.m_sValue = eParamElement.getTextContent();
					
					System.out.println("===== attr child name key is: " + eParamElement.getAttribute("name"));
					
					if (HasChildNodes(eParamElement.getChildNodes())) {
						newChildNode.m_lChildList = new ArrayList<JavaXMLNode>();
						ParseChildsNodes(eParamElement.getChildNodes(), newChildNode.m_lChildList);
					}
					
					newNode.add(newChildNode);
				}
			}
		}
	}
}
