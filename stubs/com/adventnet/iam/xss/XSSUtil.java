// Replacement for the AdventNet IAM XSS helper, written for this project over jsoup.
package com.adventnet.iam.xss;

import org.jsoup.Jsoup;
import org.jsoup.safety.Safelist;

public class XSSUtil {

    /**
     * True when the text holds markup or script.
     */
    public static boolean detectXSS(String text) {
        return !Jsoup.isValid(text, Safelist.none());
    }
}
