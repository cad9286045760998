/*
 * Pairs a type key with the prefix text shown before it; getPrefix returns an empty string instead
 * of null.
 */
package app.card2;

public class Item {

	private String prefix;
	private String type;
	
	public String getPrefix() {
		return prefix==null?"":prefix;
	}

	public String getType() {
		return type;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public void setType(String type) {
		this.type = type;
	}
	
}
