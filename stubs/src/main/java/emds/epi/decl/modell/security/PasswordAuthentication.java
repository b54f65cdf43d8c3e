// Stand-in for the platform's emds.epi.decl.modell.security.PasswordAuthentication: a user name and
// a password.
package emds.epi.decl.modell.security;

public class PasswordAuthentication {

	private final String userName;
	private final String password;

	public PasswordAuthentication(String userName, String password) {
		this.userName = userName;
		this.password = password;
	}

	public String getUserName() {
		return userName;
	}

	public String getPassword() {
		return password;
	}
}
