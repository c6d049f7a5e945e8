/*
 * Drives MainActivity through Robolectric the way a user would. Every key, field and label is
 * found by walking the view tree under the content frame rather than by id, so the helpers always
 * follow whatever screen is currently set. Each test gets a fresh activity from start(). press()
 * clicks keys by their trimmed labels and fails on a disabled key, while cash(), yen() and
 * expression() are the first three visible fields in tree order. A parser error is detected as
 * exactly one more toast with the error text and an unchanged answer.
 */
package jp.eldeza.apli.pocketcalculatorforexchanging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Toast text expected whenever the expression or the rates cannot be evaluated; it is compared
     * exactly, character for character.
     */
    private static final String ERROR = "式かレートに誤りがあります";
    /**
     * Keypad labels in full-width form; the fields receive ASCII characters, as
     * keysTypeAtTheCursorOfTheFocusedField shows with ＋ becoming + and × becoming *.
     */
    private static final String[] KEYS = {"１", "２", "３", "＋", "￥", "４", "５", "６", "－", "Ｃ",
            "７", "８", "９", "×", "円＝", "０", "．", "％", "÷", "外＝"};
    /**
     * Keys that must be disabled while a rate field has focus and enabled while the expression
     * field has focus.
     */
    private static final String[] OPERATOR_KEYS = {"（", "）", "￥", "Ｃ", "％", "＋", "－", "×", "÷"};

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start() {
        // setup() creates, starts and resumes the activity so views are laid out and isShown() in
        // fields() is meaningful; tests that need a new activity call start() again.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    // ---- what a user does ----

    @Test
    public void startShowsRateRowExpressionAnswerAndKeys() {
        // texts() skips editable fields and trims padding, so labels compare without their
        // surrounding spaces.
        List<String> texts = texts();
        for (String label : new String[]{"外貨(C)", "：", "円(Y)", "式：", "Back\nSpace", "外貨 ＝",
                "Clear", "レート一覧", "レート保存", "（", "）"}) {
            assertTrue(label, texts.contains(label));
        }
        for (String key : KEYS) {
            assertTrue(key, texts.contains(key));
        }
        // Exactly three visible fields, which the index-based cash, yen and expression helpers
        // rely on.
        assertEquals(3, fields().size());
    }

    @Test
    public void keysTypeAtTheCursorOfTheFocusedField() {
        // Focus starts in the cash field, so these digits land there.
        press("１", "．", "５");
        assertEquals("1.5", cash().getText().toString());
        // A rate field takes only digits and the point, so every operator key is off.
        for (String key : OPERATOR_KEYS) {
            assertFalse(key, button(key).isEnabled());
        }
        yen().requestFocus();
        assertFalse(button("＋").isEnabled());
        press("２");
        assertEquals("2", yen().getText().toString());

        expression().requestFocus();
        for (String key : OPERATOR_KEYS) {
            assertTrue(key, button(key).isEnabled());
        }
        press("２", "＋", "３", "％");
        // The cursor moves to 1, just after the 2 in 2+3%, so × and （ are inserted there, giving
        // 2*(+3%.
        expression().setSelection(1);
        press("×", "（");
        assertEquals("2*(+3%", expression().getText().toString());
        assertEquals("1.5", cash().getText().toString());
    }

    @Test
    public void backSpaceAndClear() {
        expression().requestFocus();
        press("１", "２", "３");
        expression().setSelection(2);
        // Back Space removes the character before the cursor: 123 with the cursor at 2 loses the
        // 2, and the cursor moves to 1.
        press("Back\nSpace");
        assertEquals("13", expression().getText().toString());
        assertEquals(1, expression().getSelectionStart());
        expression().setSelection(0);
        press("Back\nSpace");
        assertEquals("13", expression().getText().toString());

        // With no rates set, a plain number still evaluates and is shown with one decimal place.
        press("外＝");
        assertEquals("13.0", answer());
        cash().requestFocus();
        press("７", "Back\nSpace", "８");
        assertEquals("8", cash().getText().toString());
        // Clear empties only the focused field; clearing cash keeps the expression and answer, but
        // clearing the expression also empties the answer.
        press("Clear");
        assertEquals("", cash().getText().toString());
        assertEquals("13", expression().getText().toString());
        assertEquals("13.0", answer());
        expression().requestFocus();
        press("Clear");
        assertEquals("", expression().getText().toString());
        assertEquals("", answer());
    }

    @Test
    public void foreignEqualsWorksInTheForeignCurrency() {
        expression().requestFocus();
        // With empty rates, an expression without suffixes still evaluates: 12+3 gives 15.0, and
        // the label switches to the foreign form.
        press("１", "２", "＋", "３", "外＝");
        assertEquals("外貨 ＝ ", label());
        assertEquals("15.0", answer());

        setRate("1", "150");
        expression().requestFocus();
        // With 1 foreign to 150 yen, ￥ types Y, so 300Y is 300*1/150 = 2, and plus 1 gives 3.0.
        press("Clear", "３", "０", "０", "￥", "＋", "１", "外＝");
        assertEquals("3.0", answer());
        press("Clear", "１", "÷", "３", "外＝");
        // 1/3 is cut at nine places.
        assertEquals("0.333333333", answer());
    }

    @Test
    public void yenEqualsWorksInYen() {
        setRate("1", "150");
        expression().requestFocus();
        // In yen, Ｃ types C, so 2C is 2*150/1 = 300, and plus 10 gives 310.0.
        press("２", "Ｃ", "＋", "１", "０", "円＝");
        assertEquals("円 ＝ ", label());
        assertEquals("310.0", answer());
    }

    @Test
    public void wrongExpressionOrRateShowsTheToastAndKeepsTheAnswer() {
        expression().requestFocus();
        press("７", "外＝");
        assertEquals("7.0", answer());
        // Each row fails in its own way: an empty expression, an unclosed parenthesis, division by
        // zero, and a yen suffix while both rate fields are empty.
        String[][] wrong = {{"Clear"}, {"（", "１", "＋", "２"}, {"１", "÷", "０"}, {"５", "￥"}};
        for (String[] keys : wrong) {
            press("Clear");
            press(keys);
            int shown = ShadowToast.shownToastCount();
            press("外＝");
            // Exactly one new toast is expected per failed evaluation.
            assertEquals(String.join("", keys), shown + 1, ShadowToast.shownToastCount());
            assertEquals(ERROR, ShadowToast.getTextOfLatestToast());
            assertEquals("", answer());
        }
        // The answer stays as it was: Clear emptied it above, so check with a kept answer too.
        press("Clear", "８", "外＝", "（", "外＝");
        assertEquals(ERROR, ShadowToast.getTextOfLatestToast());
        assertEquals("8.0", answer());
    }

    @Test
    public void rateSaveStoresBothRatesInTheSlotOfTheDigitKey() {
        press("１", "．", "５");
        yen().requestFocus();
        // Save switches the keypad into a slot-choosing mode in which only the digit keys and save
        // stay enabled.
        press("１", "６", "０", "レート保存");
        for (String key : new String[]{"Back\nSpace", "Clear", "レート一覧", "（", "）", "＋", "￥", "．",
                "％", "÷", "外＝", "円＝"}) {
            assertFalse(key, button(key).isEnabled());
        }
        for (String key : new String[]{"０", "１", "５", "９", "レート保存"}) {
            assertTrue(key, button(key).isEnabled());
        }
        // The digit names the slot: 3 stores both rate texts under keys ending in 3, leaves the
        // fields as they were and restores the keypad.
        press("３");
        assertEquals("レートを保存しました", ShadowToast.getTextOfLatestToast());
        assertEquals("1.5", prefs().getString("cashRates3", null));
        assertEquals("160", prefs().getString("yenRates3", null));
        assertEquals("1.5", cash().getText().toString());
        assertTrue(button("Clear").isEnabled());
        // Back in normal mode, 4 types into the still-focused yen field, giving 1604, and no slot
        // 4 is written.
        press("４");
        assertEquals("1604", yen().getText().toString());
        assertNull(prefs().getString("cashRates4", null));
    }

    @Test
    public void rateListShowsSlotsGoesBackAndLoadsATappedSlot() {
        setRate("2", "300");
        // Slot 2 is saved and then both fields are cleared, so values seen after loading can only
        // come from the slot.
        press("レート保存", "２");
        press("Clear");
        yen().requestFocus();
        press("Clear");

        press("レート一覧");
        ListView list = (ListView) content();
        // The list holds one header row plus slots 0 to 9, so slot k is item k+1; empty slots show
        // blank rates.
        assertEquals(11, list.getAdapter().getCount());
        assertTrue(((String) list.getAdapter().getItem(0)).startsWith("《保存されているレートの一覧》"));
        assertEquals("\nNo.0      外貨:      円:\n", list.getAdapter().getItem(1));
        assertEquals("\nNo.2      外貨:2      円:300\n", list.getAdapter().getItem(3));
        assertEquals("\nNo.9      外貨:      円:\n", list.getAdapter().getItem(10));
        // On the list screen the menu holds only the back item.
        assertEquals(List.of("戻る"), menu());
        selectMenuItem("戻る");
        assertMainScreenIsWhole();
        assertEquals("", cash().getText().toString());

        press("レート一覧");
        list = (ListView) content();
        // Position 0 is the header, and tapping it keeps the list; position 3 is slot 2, which
        // fills both fields and returns to the main screen.
        list.performItemClick(null, 0, 0);
        assertTrue(content() instanceof ListView);
        list.performItemClick(null, 3, 3);
        assertMainScreenIsWhole();
        assertEquals("2", cash().getText().toString());
        assertEquals("300", yen().getText().toString());

        expression().requestFocus();
        // In foreign mode a C-suffixed number is already foreign, so 2C+2 gives 4.0 with the
        // loaded 2:300 rate.
        press("２", "Ｃ", "＋", "２", "外＝");
        assertEquals("4.0", answer());
    }

    @Test
    public void menuOpensThePrivacyPolicyAndTheHomePage() {
        assertEquals(List.of("プライバシーポリシー", "Example Apps Home Page"), menu());
        selectMenuItem("プライバシーポリシー");
        WebView webView = (WebView) content();
        assertEquals(R.id.webview, webView.getId());
        assertEquals("https://apps.example/android_appli/ex/privacy_policy.html",
                shadowOf(webView).getLastLoadedUrl());
        // The privacy page loads into the WebView with JavaScript off, and the home page loads
        // with it on.
        assertFalse(webView.getSettings().getJavaScriptEnabled());

        // The WebView has replaced the main screen, so a fresh activity is built to reach the full
        // menu again.
        start();
        selectMenuItem("Example Apps Home Page");
        webView = (WebView) content();
        assertEquals("https://apps.example/home/", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
    }

    @Test
    public void fieldsSurviveAPauseAndComeBackInTheNextStart() {
        setRate("1", "150");
        expression().requestFocus();
        press("２", "Ｃ");
        // After a full teardown, the next activity must restore all three fields from storage.
        controller.pause().stop().destroy();

        start();
        assertEquals("1", cash().getText().toString());
        assertEquals("150", yen().getText().toString());
        assertEquals("2C", expression().getText().toString());
    }

    // ---- the parser's rules and error paths ----

    @Test
    public void operatorOrderAndParentheses() {
        // * and / bind tighter than + and -, and equal operators group to the left: 8-3-2 is
        // (8-3)-2 = 3.
        assertAnswer("外＝", "2+3*4", "14.0");
        assertAnswer("外＝", "8-3-2", "3.0");
        assertAnswer("外＝", "12/3/2", "2.0");
        assertAnswer("外＝", "(2+3)*4", "20.0");
        assertAnswer("外＝", "2*((1+2)-4)", "-2.0");
        assertAnswer("外＝", "1.25+0.5", "1.75");
        // A trailing point is read as 3. Doubled points, trailing operators and zero divisors
        // fail.
        assertAnswer("外＝", "3.", "3.0");
        assertError("1/(2-2)");
        assertError("1..2");
        assertError("3+");
        assertError("2*");
    }

    @Test
    public void signsAreAcceptedOnlyInFrontOfADigit() {
        // A sign is accepted only right before a digit: 2--3 is 2-(-3) = 5 and -2*+3 is -6. A sign
        // before (, a bare sign, and a number followed directly by ( all fail.
        assertAnswer("外＝", "2--3", "5.0");
        assertAnswer("外＝", "-2*+3", "-6.0");
        assertError("-(2)");
        assertError("2(3)");
        assertError("+");
    }

    @Test
    public void suffixesConvertByTheRateAndMayNotRepeat() {
        // The rate is 2 foreign to 300 yen.
        setRate("2", "300");
        // % divides by 100, so 200*10% = 200*0.1 = 20.
        assertAnswer("外＝", "200*10%", "20.0");
        // In foreign mode 450Y is 450*2/300 = 3, and 1C adds 1 to give 4. In yen mode 1C is
        // 1*300/2 = 150, so 450+150 = 600.
        assertAnswer("外＝", "450Y+1C", "4.0");
        assertAnswer("円＝", "450Y+1C", "600.0");
        assertAnswer("円＝", "-2C", "-300.0");
        assertAnswer("外＝", "1Y", "0.006666667");
        // Each number takes at most one suffix, and after a suffix only an operator or the end may
        // follow.
        assertError("5YY");
        assertError("5C%");
        assertError("5%.");
        assertError("5Y3");
        assertError("5%5");
    }

    @Test
    public void ratesMustBeUsableWhenTheExpressionConverts() {
        // Each pair makes the rates unusable: a zero, a leading or trailing point, an empty field,
        // or two points. A Y suffix then fails.
        String[][] rates = {{"0", "150"}, {"1", "0"}, {".5", "150"}, {"1", "150."}, {"1", ""},
                {"1..5", "150"}};
        for (String[] rate : rates) {
            setRate(rate[0], rate[1]);
            assertError("3Y");
        }
        // With both rates empty a suffix-free expression evaluates, but a cash rate of 0 or a lone
        // point fails even though nothing converts.
        setRate("", "");
        assertAnswer("外＝", "1+1", "2.0");
        setRate("0", "");
        assertError("1+1");
        setRate(".", "");
        assertError("1+1");
    }

    @Test
    public void answerIsCutToNinePlaces() {
        // Results are cut at nine decimal places, so 2/3 ends in 6. A whole result this large is
        // expected without the .0 that smaller ones carry.
        assertAnswer("外＝", "2/3", "0.666666666");
        assertAnswer("外＝", "5/2", "2.5");
        assertAnswer("外＝", "1234567/1000000000", "0.001234567");
        assertAnswer("外＝", "123456789*10", "1234567890");
    }

    @Test
    public void parenPreScanRejectsUnbalancedAndJoinedParentheses() {
        // Nesting and operators between groups are accepted. After ) only an operator or another )
        // may follow, and ( and ) must pair in order.
        assertAnswer("外＝", "((1))+2", "3.0");
        assertAnswer("外＝", "(1)*(2)", "2.0");
        for (String expression : new String[]{"(1)2", "(1)(2)", "(1)Y", "(1)C", "(1)%", "((1))2",
                "(1))", ")1(", "((1)"}) {
            assertError(expression);
        }
    }

    // ---- helpers ----

    private void assertAnswer(String key, String expression, String expected) {
        // setText writes the expression directly, bypassing the keypad; the toast count must stay
        // the same.
        expression().setText(expression);
        int shown = ShadowToast.shownToastCount();
        press(key);
        assertEquals(expression, shown, ShadowToast.shownToastCount());
        assertEquals(expression, expected, answer());
    }

    private void assertError(String expression) {
        expression().setText(expression);
        // The answer shown before the press must survive the failure.
        String before = answer();
        int shown = ShadowToast.shownToastCount();
        press("外＝");
        assertEquals(expression, shown + 1, ShadowToast.shownToastCount());
        assertEquals(ERROR, ShadowToast.getTextOfLatestToast());
        assertEquals(before, answer());
    }

    private void setRate(String cashRate, String yenRate) {
        cash().setText(cashRate);
        yen().setText(yenRate);
    }

    private void press(String... keys) {
        for (String key : keys) {
            Button button = button(key);
            // A disabled key fails the test here instead of being clicked.
            assertTrue(key + " is enabled", button.isEnabled());
            button.performClick();
        }
    }

    private Button button(String key) {
        // Only the current content view is searched, so keys are found only while the main screen
        // is set; trim lets padded labels match.
        for (View view : views(content())) {
            if (view instanceof Button && ((Button) view).getText().toString().trim().equals(key)) {
                return (Button) view;
            }
        }
        throw new AssertionError("no key " + key);
    }

    private List<String> texts() {
        List<String> texts = new ArrayList<>();
        for (View view : views(content())) {
            if (view instanceof TextView && !(view instanceof EditText)) {
                texts.add(((TextView) view).getText().toString().trim());
            }
        }
        return texts;
    }

    private List<EditText> fields() {
        List<EditText> fields = new ArrayList<>();
        for (View view : views(content())) {
            // isShown() skips hidden fields, which is what puts cash, yen and expression at
            // indices 0, 1 and 2.
            if (view instanceof EditText && view.isShown()) {
                fields.add((EditText) view);
            }
        }
        return fields;
    }

    private EditText cash() {
        return fields().get(0);
    }

    private EditText yen() {
        return fields().get(1);
    }

    private EditText expression() {
        return fields().get(2);
    }

    private TextView equalsRow() {
        for (View view : views(content())) {
            // The first TextView whose untrimmed text ends in ＝ followed by a space is taken as
            // the label of the answer row.
            if (view instanceof TextView && ((TextView) view).getText().toString().endsWith("＝ ")) {
                return (TextView) view;
            }
        }
        throw new AssertionError("no answer row");
    }

    private String label() {
        return equalsRow().getText().toString();
    }

    private String answer() {
        // The answer is the second child of the row that holds the label.
        return ((TextView) ((ViewGroup) equalsRow().getParent()).getChildAt(1)).getText().toString();
    }

    private void assertMainScreenIsWhole() {
        assertTrue(texts().containsAll(List.of("外貨(C)", "円(Y)", "式：", "外貨 ＝", "レート一覧")));
        assertEquals(3, fields().size());
        assertEquals(List.of("プライバシーポリシー", "Example Apps Home Page"), menu());
    }

    private View content() {
        // The first child of the content frame is the view the activity last set, so every helper
        // follows screen switches.
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Depth-first with each parent before its children, so the list order matches layout order.
     */
    private static List<View> views(View root) {
        List<View> views = new ArrayList<>();
        views.add(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                views.addAll(views(((ViewGroup) root).getChildAt(i)));
            }
        }
        return views;
    }

    private RoboMenu optionsMenu() {
        // A fresh RoboMenu is built on every call by running create and then prepare, so its items
        // match the current screen.
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    private List<String> menu() {
        List<String> titles = new ArrayList<>();
        RoboMenu menu = optionsMenu();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        return titles;
    }

    private void selectMenuItem(String title) {
        RoboMenu menu = optionsMenu();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getTitle().toString().equals(title)) {
                // The activity must report the item as handled.
                assertTrue(activity.onOptionsItemSelected(item));
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    private android.content.SharedPreferences prefs() {
        // The preferences file the saved rate slots are read back from, under keys such as
        // cashRates3 and yenRates3.
        return activity.getSharedPreferences("dicefortrpg", Context.MODE_PRIVATE);
    }
}
