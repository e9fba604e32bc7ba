package com.bralevo.xmlParser;

import java.util.ArrayList;

/**
 * One "param" of poker_config.xml: its name (child params only), its text and its child params in
 * document order.
 */
public class JavaXMLNode {
    public String m_sName = "";
    public String m_sValue = "";
    public ArrayList<JavaXMLNode> m_lChildList = new ArrayList<JavaXMLNode>();
}
