/*
 * The compact chat window over other apps: MainActivity's page in its quick view, opened by the
 * overlay's double tap, the page's chat action and reminder notifications.
 */
package uz.nurillox.robi;

public class QuickActivity extends MainActivity {
    public QuickActivity() { compact = true; }
}
