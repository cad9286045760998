/*
 * Builds a CardTemplate from the SAX events of a template document. startDocument creates the
 * template, and a template element fills in its attributes. Each region and item element is built
 * in a field while it is open and attached to its parent when it closes: items go to the current
 * region, regions go to the template. At the end of the document the regions are sorted by y.
 * Items must therefore sit inside a region element, and elements are matched by local name.
 */
package app.card2;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class TemplateHandler extends DefaultHandler {
	
	CardTemplate template;
	/**
	 * The region under construction between its start and end tags; it is null outside a region
	 * element.
	 */
	Region2 region;
	Item item;

	@Override
	public void endDocument() throws SAXException {
		super.endDocument();
		
		template.sortRegions();
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		super.endElement(uri, localName, qName);
		
		if ("item".equals(localName)) {
			region.addItem(item);
			item = null;
		} else if ("region".equals(localName)) {
			template.addRegion(region);
			region = null;
		}
	}

	public CardTemplate getCardTemplate(){
		return template;
	}

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		
		this.template = new CardTemplate();
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		
		if ("region".equals(localName)) {
			region = new Region2();
			region.setId(attributes.getValue("id"));
			// x, y, width, height, alignment, linespace and font-size are required:
			// Integer.parseInt throws NumberFormatException for a missing or non-numeric value,
			// and that ends the parse.
			region.setX(Integer.parseInt(attributes.getValue("x")));
			region.setY(Integer.parseInt(attributes.getValue("y")));
			region.setWidth(Integer.parseInt(attributes.getValue("width")));
			region.setHeight(Integer.parseInt(attributes.getValue("height")));
			region.setAlignment(Integer.parseInt(attributes.getValue("alignment")));
			region.setAbsolute_height_region(attributes.getValue("absolute-height-region"));
			// absolute-height is optional; without it the region keeps its default of 0.
			if(attributes.getValue("absolute-height")!=null)
				region.setAbsolut_height(Integer.parseInt(attributes.getValue("absolute-height")));
			region.setSeparator(attributes.getValue("separator"));
			region.setLinespace(Integer.parseInt(attributes.getValue("linespace")));
			region.setColor(attributes.getValue("color"));
			region.setFont(attributes.getValue("font"));
			region.setFont_size(Integer.parseInt(attributes.getValue("font-size")));
			region.setFont_style(attributes.getValue("font-style"));
		}else if("item".equals(localName)){
			item = new Item();
			item.setPrefix(attributes.getValue("prefix"));
			item.setType(attributes.getValue("type"));
		}else if("template".equals(localName)){
			if(template!=null){
				template.setId(attributes.getValue("id"));
				template.setName(attributes.getValue("name"));
				template.setWidth(Integer.parseInt(attributes.getValue("width")));
				template.setHeight(Integer.parseInt(attributes.getValue("height")));
				// The image and thumbnail attributes are stored as names only; no Bitmap is loaded
				// here.
				template.setBgImageName(attributes.getValue("image"));
				template.setColor(attributes.getValue("color"));
				template.setThumbnailName(attributes.getValue("thumbnail"));
			}
		}
	}
}
