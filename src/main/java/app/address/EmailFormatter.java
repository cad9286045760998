package app.address;

import java.util.ArrayList;

/**
 * Completes a typed e-mail address with common mail domains, for the account fields' suggestion
 * lists: "ann@" gives "ann@gmail.com", "ann@outlook.com" and so on; "ann@ou" keeps the domains
 * that start with "ou".
 */
public class EmailFormatter {
    private static final String[] DOMAINS = {"gmail.com", "outlook.com", "hotmail.com", "yahoo.com",
            "icloud.com", "qq.com", "163.com", "126.com", "sina.com"};

    public static String[] getFormatedEmails(String typed) {
        int at = typed.indexOf('@');
        String name = at < 0 ? typed : typed.substring(0, at);
        String domainStart = at < 0 ? "" : typed.substring(at + 1).toLowerCase();
        ArrayList<String> emails = new ArrayList<String>();
        for (String domain : DOMAINS) {
            if (domain.startsWith(domainStart)) {
                emails.add(name + "@" + domain);
            }
        }
        return emails.toArray(new String[0]);
    }
}
