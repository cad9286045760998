package app.card2;

import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

public class TemplateParser {

	/**
	 * Returns the parsed template, or null if creating the parser or parsing throws. The error is
	 * only printed, never rethrown.
	 */
	public static CardTemplate parse(InputStream inputStream){
		SAXParserFactory spf=SAXParserFactory.newInstance();
		// TemplateHandler matches element names by localName, which only a namespace-aware parser fills.
		spf.setNamespaceAware(true);
		
		try {
			SAXParser saxParser=null;
			saxParser = spf.newSAXParser();
			
			// Turn off external entities where the parser supports it
			try {
				saxParser.getXMLReader().setFeature("http://xml.org/sax/features/external-general-entities", false);
				saxParser.getXMLReader().setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception ignored) {
			}
			
			// A new handler is needed per call, because it holds the state for one document.
			TemplateHandler templateHandler=new TemplateHandler();
			
			saxParser.parse(inputStream, templateHandler);
			
			return templateHandler.getCardTemplate();
			
		} catch (Exception e) {
			e.printStackTrace();
		} 
		
		return null;
	}
}
