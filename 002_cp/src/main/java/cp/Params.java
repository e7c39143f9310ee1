package cp;

/**
 * One context-param of web.xml: its name and value.
 */
public class Params {
	public String name;
	public String value;

	public Params(String name, String value) {
		this.name = name;
		this.value = value;
	}
}
