// Stand-in for the share SDK (cn.sharesdk): the target that a share went to; here always Android's chooser.
package cn.sharesdk.framework;

public class Platform {
	public static final int ACTION_SHARE = 9;
	private final String name;

	public Platform(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
