/*
 * A currency-exchange calculator screen that builds its whole view tree in code and evaluates
 * typed expressions with a recursive-descent parser. The focus listeners on the three text fields
 * set the shared focus value, and pushEvent, BackSpace and Clear all edit whichever field that
 * value names. onCalc checks the rates and parentheses and loads them into cashAmount and
 * yenAmount. It then primes the static parser cursor (input, inputPos, currentChar) with one
 * readCh and calls expression, which descends through term, factor and number. Rates can be saved
 * to ten numbered preference slots and picked from a list screen, and the current field texts are
 * saved on pause and restored on resume.
 */
package jp.eldeza.apli.pocketcalculatorforexchanging;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**************************************************************************************/
/**
 * <pre>
 * 再帰下降構文解析器（再帰下降パーサ／Recursive-descent parser）
 *
 *       EXPRESSION ::= TERM [ ADD_OPERATOR TERM ] * .
 *       TERM       ::= FACTOR [ MULT_OPERATOR FACTOR ] * .
 *       FACTOR     ::= NUMBER | LEFT_PAREN EXPRESSION RIGHT_PAREN .
 *       NUMBER     ::= [ + | - ] DIGIT [ DIGIT ] * [ . DIGIT [ DIGIT ] * ] [ Y | C | % ] .
 *       DIGIT      ::= 0 | 1 | 2 | 3 | 4 | 5 | 6 | 7 | 8 | 9 .
 *       ADD_OPERATOR   ::= + | - .
 *       MULT_OPERATOR  ::= * | / .
 *       LEFT_PAREN     ::= ( .
 *       RIGHT_PAREN    ::= ) .
 * </pre>
 */
public class MainActivity extends Activity {

    /***********************************************************************/
    /*  メニューに使用する定数  */
    private final int MENU_RETURN = 1;

    /**
     * Containers for the main screen, built once; a non-null mainLayout tells dspScrnMain that the
     * tree already exists and only needs to be shown again.
     */
    private LinearLayout mainLayout = null;
    private TableLayout rateLayout  = null;
    private TableLayout expressionLayout = null;
    private TableLayout answerLayout = null;
    private TableLayout saveLayout = null;
    private TableLayout buttonsLayout = null;

    /**
     * Toggles rate-save mode; it is never added to buttons, so it stays enabled while that mode
     * disables the rest.
     */
    private Button btRateSave = null;

    private EditText etCash = null;
    private EditText etYen = null;
    private EditText etExpression = null;
    private TextView tvEqual = null;
    private TextView tvAnswer = null;

    /**
     * Every key that useButton disables in rate-save mode. Digit keys 0 to 9 and btRateSave are
     * left out, so only they stay usable while a slot is being chosen.
     */
    private ArrayList<Button> buttons  = null;
    /**
     * Keys that only make sense in the expression (parentheses, operators, ￥, Ｃ, %). The
     * rate-field focus listeners disable them, and '.' and the digits stay usable there.
     */
    private ArrayList<Button> expressionButtons  = null;

    /**
     * While true, digit keys pick a save slot through saveRate instead of typing their digit.
     */
    private boolean rateSaveFlg = false;

    private SharedPreferences sharedPreferences = null;
    private SharedPreferences.Editor editor = null;

    private ArrayList<String> cashRates  = null;
    private ArrayList<String> yenRates  = null;

    /**
     * True while the rate list is on screen; the menu callbacks read it to offer either the return
     * item or the two web-page items.
     */
    private boolean menuflg = false;
    /**
     * Unit of the answer: true means yen (set by the 円＝ key), false means foreign currency (set by
     * 外＝). number() converts Y or C amounts against it.
     */
    private boolean yenflg = false;
    /**
     * Counter used only while the keypad is built; each of the nine digit keys 1 to 9 copies its
     * current value when its listener is created.
     */
    private int num = 0;

    /**
     * Which text field the keypad edits; focus starts on the cash rate field.
     */
    private final int FOCUS_C = 0;
    private final int FOCUS_Y = 1;
    private final int FOCUS_E = 2;
    private int focus = FOCUS_C;

    /**
     * Created on the UI thread in onCreate, so runnables posted to it by onCalc run there.
     */
    private Handler handler = null;

    /**
     * Parser cursor shared by readCh and the parse methods: input is the text, inputPos the next
     * index to read, and currentChar the last character read.
     */
    static int currentChar;
    static String input;
    static int inputPos;

    /**
     * Rates last parsed by onCalc; an empty rate field leaves the previous value in place.
     */
    private double cashAmount = 0;
    private double yenAmount = 0;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The window flags, theme and keyboard mode are set before any view is built by
        // dspScrnMain.
        super.onCreate(savedInstanceState);

        // 強制非全画面フラグを解除
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        // 全画面表示
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Holoテーマを設定
        setTheme(android.R.style.Theme_Holo);
        // ソフトキーボードを常に非表示
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // One preference store holds both the ten saved rate slots and the last field texts
        // written by onPause.
        sharedPreferences = getSharedPreferences("dicefortrpg", MODE_PRIVATE);
        editor = sharedPreferences.edit();

        // The handler must exist before onCalc runs, since onCalc posts the answer-highlight reset
        // to it.
        handler = new Handler();

        dspScrnMain();
    }

    /***********************************************************************/
    /*  メイン画面表示  */
    public void dspScrnMain() {

        // Back on the main screen, so the next menu shows the web-page items rather than the
        // return item.
        menuflg = false;

        // Reusing the same views keeps their text; the list screen relies on this by writing the
        // chosen rates into etCash and etYen before calling here.
        if( mainLayout != null) {
            /*  メイン画面を再表示  */
            setContentView(mainLayout);

            return;
        }

        // The key lists are filled as each button is created below, so they must exist before the
        // first button.
        buttons  = new ArrayList<Button>();
        expressionButtons  = new ArrayList<Button>();

        mainLayout = new LinearLayout(this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setGravity(Gravity.CENTER);
        mainLayout.setBackgroundColor(Color.WHITE);

        rateLayout = new TableLayout(this);
        rateLayout.setOrientation(LinearLayout.VERTICAL);
        rateLayout.setGravity(Gravity.CENTER);
        rateLayout.setBackgroundColor(Color.WHITE);
        mainLayout.addView(rateLayout);

        expressionLayout = new TableLayout(this);
        expressionLayout.setOrientation(LinearLayout.VERTICAL);
        expressionLayout.setGravity(Gravity.CENTER);
        expressionLayout.setBackgroundColor(Color.WHITE);
        mainLayout.addView(expressionLayout);

        answerLayout = new TableLayout(this);
        answerLayout.setOrientation(LinearLayout.VERTICAL);
        answerLayout.setGravity(Gravity.CENTER);
        answerLayout.setBackgroundColor(Color.WHITE);
        mainLayout.addView(answerLayout);

        br(mainLayout);

        saveLayout = new TableLayout(this);
        saveLayout.setOrientation(LinearLayout.VERTICAL);
        saveLayout.setGravity(Gravity.CENTER);
        saveLayout.setBackgroundColor(Color.WHITE);
        mainLayout.addView(saveLayout);

        buttonsLayout = new TableLayout(this);
        buttonsLayout.setOrientation(LinearLayout.VERTICAL);
        buttonsLayout.setGravity(Gravity.CENTER);
        buttonsLayout.setBackgroundColor(Color.WHITE);
        mainLayout.addView(buttonsLayout);

        TableRow tableRow;
        Button button;
        TextView textView;

        tableRow = new TableRow(this);
        tableRow.setGravity(Gravity.CENTER);
        rateLayout.addView(tableRow);
        textView = new TextView(this);
        textView.setText("");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setText("外貨(C)");
        textView.setTextSize(20);
        textView.setTextColor(Color.BLACK);
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setText("");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setText("円(Y)");
        textView.setTextSize(20);
        textView.setTextColor(Color.BLACK);
        tableRow.addView(textView);

        tableRow = new TableRow(this);
        tableRow.setGravity(Gravity.CENTER);
        rateLayout.addView(tableRow);
        textView = new TextView(this);
        textView.setText("レート　");
        textView.setTextSize(16);
        textView.setTextColor(Color.BLACK);
        tableRow.addView(textView);

        // TYPE_NULL keeps the soft keyboard from editing the field, so text enters only through
        // the on-screen keys.
        etCash = new EditText(this);
        etCash.setText("");
        etCash.setTextColor(Color.BLACK);
        etCash.setBackgroundColor(Color.LTGRAY);
        etCash.setTextSize(20);
        etCash.setWidth(180);
        etCash.setInputType(InputType.TYPE_NULL);
        etCash.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    focus = FOCUS_C;
                    // While a rate field has focus, the keys in expressionButtons (parentheses,
                    // operators, ￥, Ｃ and %) are disabled, so a rate can hold only digits and '.'.
                    // Losing focus enables them again.
                    useExpressionButtons( false);
                } else {
                    useExpressionButtons( true);
                }
            }
        });
        tableRow.addView(etCash);

        textView = new TextView(this);
        textView.setText("：");
        textView.setTextSize(20);
        textView.setTextColor(Color.BLACK);
        tableRow.addView(textView);

        etYen = new EditText(this);
        etYen.setText("");
        etYen.setTextColor(Color.BLACK);
        etYen.setBackgroundColor(Color.LTGRAY);
        etYen.setTextSize(20);
        etYen.setWidth(180);
        etYen.setInputType(InputType.TYPE_NULL);
        etYen.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    focus = FOCUS_Y;
                    useExpressionButtons( false);
                } else {
                    useExpressionButtons( true);
                }
            }
        });
        tableRow.addView(etYen);

        tableRow = new TableRow(this);
        tableRow.setGravity(Gravity.CENTER);
        expressionLayout.addView(tableRow);
        textView = new TextView(this);
        textView.setText("式：");
        textView.setTextSize(16);
        textView.setTextColor(Color.BLACK);
        tableRow.addView(textView);

        etExpression = new EditText(this);
        etExpression.setText("");
        etExpression.setTextSize(20);
        etExpression.setTextColor(Color.BLACK);
        etExpression.setBackgroundColor(Color.LTGRAY);
        etExpression.setWidth(350);
        etExpression.setInputType(InputType.TYPE_NULL);
        // Only focus gain is handled; the expression keys are disabled again when a rate field
        // gains focus, not when this field loses it.
        etExpression.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    focus = FOCUS_E;
                    useExpressionButtons( true);
                }
            }
        });
        tableRow.addView(etExpression);

        button = new Button(this);
        buttons.add(button);
        button.setText("Back\nSpace");
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                EditText editText = null;
                switch( focus) {
                    case FOCUS_C:
                        editText = etCash;
                        break;
                    case FOCUS_Y:
                        editText = etYen;
                        break;
                    case FOCUS_E:
                        editText = etExpression;
                        break;
                }
                // Deletes the character before the cursor. With "123" and the cursor at 2 the text
                // becomes "13" and the cursor moves to 1; at position 0 nothing changes.
                int cursor = editText.getSelectionStart();
                String str = editText.getText().toString();

                if (cursor == 0) {
                    return;
                }

                editText.setText(str.substring(0, cursor - 1) + str.substring(cursor));
                editText.setSelection(cursor - 1);
            }
        });
        tableRow.addView(button);

        tableRow = new TableRow(this);
        tableRow.setGravity(Gravity.CENTER);
        answerLayout.addView(tableRow);
        tvEqual = new TextView(this);
        // yenflg is still false on first build, so the label starts as the foreign-currency one.
        if( yenflg) {
            tvEqual.setText("円 ＝ ");
        } else {
            tvEqual.setText("外貨 ＝ ");
        }
        tvEqual.setTextSize(16);
        tvEqual.setTextColor(Color.BLACK);
        tableRow.addView(tvEqual);

        tvAnswer = new TextView(this);
        tvAnswer.setText("");
        tvAnswer.setTextSize(26);
        tvAnswer.setWidth(300);
        tvAnswer.setTextColor(Color.BLACK);
        tvAnswer.setBackgroundColor(Color.rgb(200,200,255));
        tableRow.addView(tvAnswer);

        button = new Button(this);
        buttons.add(button);
        button.setText("Clear");
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                EditText editText = null;
                switch( focus) {
                    case FOCUS_C:
                        editText = etCash;
                        break;
                    case FOCUS_Y:
                        editText = etYen;
                        break;
                    case FOCUS_E:
                        editText = etExpression;
                        // Clearing the expression also blanks the answer, so the answer never
                        // outlives its expression.
                        tvAnswer.setText("");
                        break;
                }
                editText.setText("");
            }
        });
        tableRow.addView(button);

        tableRow = new TableRow(this);
        tableRow.setGravity(Gravity.CENTER);
        saveLayout.addView(tableRow);

        final String[] strs = { "レート一覧", "レート保存"};
        button = new Button(this);
        buttons.add(button);
        button.setText(strs[0]);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Reads slots 0 to 9 freshly on each tap; a slot never saved comes back as an
                // empty string, so both lists always hold ten entries.
                cashRates = new ArrayList<String>();
                yenRates = new ArrayList<String>();
                for( int i = 0; i < 10; i++) {
                    cashRates.add( sharedPreferences.getString("cashRates" + i, ""));
                    yenRates.add( sharedPreferences.getString("yenRates" + i, ""));
                }
                dspScrnList();
            }
        });
        tableRow.addView(button);

        btRateSave = new Button(this);
        btRateSave.setText(strs[1]);
        btRateSave.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if( rateSaveFlg) {
                    rateSaveFlg = false;
                    btRateSave.setTextColor(Color.WHITE);
                } else {
                    rateSaveFlg = true;
                    btRateSave.setTextColor(Color.RED);
                }
                // In save mode every key in buttons is disabled, leaving the digit keys as slot
                // selectors and this button to cancel.
                useButton( !rateSaveFlg);
            }
        });
        tableRow.addView(btRateSave);

        button = new Button(this);
        button.setText(" （ ");
        buttons.add(button);
        expressionButtons.add( button);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                pushEvent("(");
            }
        });
        tableRow.addView(button);

        button = new Button(this);
        button.setText(" ） ");
        buttons.add(button);
        expressionButtons.add( button);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                pushEvent(")");
            }
        });
        tableRow.addView(button);

        // Keypad grid of four rows and five columns. Column 4 holds ￥, Ｃ and the two equals keys,
        // row 3 holds 0, '.', % and ÷, column 3 of rows 0 to 2 holds the other operators, and the
        // remaining nine cells are digits 1 to 9.
        String[][] str = {{" １ ", " ２ ", " ３ ", " ＋ ", " ￥ "},
                          {" ４ ", " ５ ", " ６ ", " － ", " Ｃ "},
                          {" ７ ", " ８ ", " ９ ", " × ", "円＝"},
                          {" ０ ", " ． ", " ％ ", " ÷ ", "外＝"}};
        for( int i = 0; i < str.length; i++) {
            tableRow = new TableRow(this);
            tableRow.setGravity(Gravity.CENTER);
            buttonsLayout.addView(tableRow);
            for( int j = 0; j < str[0].length; j++) {
                button = new Button(this);
                button.setText(str[i][j]);
                if( j == 4) {
                    switch (i) {
                        case 0:
                            buttons.add(button);
                            expressionButtons.add( button);
                            button.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    // The ￥ key types 'Y', which number() reads as a suffix
                                    // marking a yen amount.
                                    pushEvent("Y");
                                }
                            });
                            tableRow.addView(button);
                            break;

                        case 1:
                            buttons.add(button);
                            expressionButtons.add( button);
                            button.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    // The Ｃ key types 'C', which number() reads as a suffix
                                    // marking a foreign-currency amount.
                                    pushEvent("C");
                                }
                            });
                            tableRow.addView(button);
                            break;

                        case 2:
                            buttons.add(button);
                            button.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    // Sets the answer unit to yen before computing, so number()
                                    // uses the new unit for its conversions.
                                    tvEqual.setText("円 ＝ ");
                                    yenflg = true;
                                    onCalc();
                                }
                            });
                            tableRow.addView(button);
                            break;

                        case 3:
                            buttons.add(button);
                            button.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    tvEqual.setText("外貨 ＝ ");
                                    yenflg = false;
                                    onCalc();
                                }
                            });
                            tableRow.addView(button);
                            break;
                    }
                } else {
                    if( i == 3) {
                        switch (j) {
                            case 0:
                                // The 0 key is not in buttons, so it stays enabled in save mode
                                // and selects slot "0".
                                button.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        if (rateSaveFlg) {
                                            saveRate("0");
                                        } else {
                                            pushEvent("0");
                                        }
                                    }
                                });
                                tableRow.addView(button);
                                break;

                            case 1:
                                buttons.add(button);
                                // '.' is in buttons but not in expressionButtons, so it can be
                                // typed into a rate field but not during save mode.
                                button.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        pushEvent(".");
                                    }
                                });
                                tableRow.addView(button);
                                break;

                            case 2:
                                buttons.add(button);
                                expressionButtons.add( button);
                                button.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        pushEvent("%");
                                    }
                                });
                                tableRow.addView(button);
                                break;

                            case 3:
                                buttons.add(button);
                                expressionButtons.add( button);
                                button.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        // The ÷ key types '/', the ASCII operator the parser
                                        // expects.
                                        pushEvent("/");
                                    }
                                });
                                tableRow.addView(button);
                                break;
                        }
                    } else {
                        if( j == 3) {
                            switch (i) {
                                case 0:
                                    buttons.add(button);
                                    expressionButtons.add( button);
                                    button.setOnClickListener(new View.OnClickListener() {
                                        public void onClick(View v) {
                                            // Operator keys type ASCII characters; × below types
                                            // '*'.
                                            pushEvent("+");
                                        }
                                    });
                                    break;

                                case 1:
                                    buttons.add(button);
                                    expressionButtons.add( button);
                                    button.setOnClickListener(new View.OnClickListener() {
                                        public void onClick(View v) {
                                            pushEvent("-");
                                        }
                                    });
                                    break;

                                case 2:
                                    buttons.add(button);
                                    expressionButtons.add( button);
                                    button.setOnClickListener(new View.OnClickListener() {
                                        public void onClick(View v) {
                                            pushEvent("*");
                                        }
                                    });
                                    break;
                            }
                            // The three operator cases only attach listeners, so the view is added
                            // once here after the switch.
                            tableRow.addView(button);
                        } else {
                            // Cells are visited row by row, so the counter yields 1, 2, 3 in row
                            // 0, 4, 5, 6 in row 1 and 7, 8, 9 in row 2, matching the labels.
                            ++num;
                            button.setOnClickListener(new View.OnClickListener() {
                                // Field initialiser runs when the listener is created, freezing
                                // the digit for this key; reading num at click time would give 9
                                // for every key.
                                String strNum = "" + num;

                                public void onClick(View v) {
                                    if (rateSaveFlg) {
                                        saveRate(strNum);
                                    } else {
                                        pushEvent(strNum);
                                    }
                                }
                            });
                            tableRow.addView(button);
                        }
                    }
                }
            }
        }

        setContentView(mainLayout);

    }

    /***********************************************************************/
    /*  リスト画面表示  */
    public void dspScrnList() {

        // Entry 0 is a header, so list position p shows slot p - 1.
        List<String> strAry = new ArrayList<String>();
        menuflg = true;

        strAry.add( "《保存されているレートの一覧》\n" +
                "※MENUボタン押下、「戻る」選択で戻ります");
        Iterator<String> cashIterator = cashRates.iterator();
        Iterator<String> yenIterator = yenRates.iterator();
        int i = 0;
        // Both lists have ten entries from the list button, so the yen iterator keeps pace with
        // the cash iterator.
        while( cashIterator.hasNext()) {
            strAry.add( "\n" + "No." + i + "      外貨:" + cashIterator.next() + "      円:" + yenIterator.next() + "\n");
            ++i;
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.listview, strAry);
        ListView listView = new ListView(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> av, View v, int position, long id) {
                // Tapping the header selects no slot.
                if( position == 0) return;

                String strC = cashRates.get(position - 1);
                String strY = yenRates.get(position - 1);
                // Copies the chosen rates into the rate fields with the cursor at the end;
                // dspScrnMain then shows the same views again.
                etCash.setText(strC);
                etCash.setSelection(strC.length());
                etYen.setText(strY);
                etYen.setSelection(strY.length());
                dspScrnMain();
            }
        });

        setContentView(listView);

    }

    /***********************************************************************/
    /*  メッセージ表示  */
    public void displayMessage(String str) {
        Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
    }

    /***********************************************************************/
    /*  レート保存ボタン押下  */
    public void saveRate(String num) {
        // Writes both rate fields under keys ending in the slot digit, so slot "3" uses cashRates3
        // and yenRates3, the keys the list button reads.
        String strC = etCash.getText().toString();
        String strY = etYen.getText().toString();
        editor.putString("cashRates" + num, strC);
        editor.putString("yenRates" + num, strY);
        // commit writes synchronously before save mode is left and the toast is shown.
        editor.commit();
        rateSaveFlg = false;
        btRateSave.setTextColor(Color.WHITE);
        useButton( !rateSaveFlg);
        displayMessage( "レートを保存しました");
    }

    /***********************************************************************/
    /*  ボタン使用可／不可切り替え  */
    public void useButton( boolean flg) {
        // Enables or disables every key in buttons; keys outside the list are untouched.
        for( Button iterator : buttons ) {
            iterator.setEnabled(flg);
        }
    }
    public void useExpressionButtons( boolean flg) {
        for( Button iterator : expressionButtons ) {
            iterator.setEnabled(flg);
        }
    }

    /***********************************************************************/
    /*  改行出力  */
    public void br( ViewGroup group) {
        // An empty single-line text view used as a vertical gap between layouts.
        TextView textView = new TextView(this);
        textView.setText("");
        textView.setSingleLine();
        group.addView(textView);
    }

    /***********************************************************************/
    /*  EditView書込み  */
    public void pushEvent( String str) {
        // Inserts the key text at the cursor of the focused field.
        EditText editText = null;
        switch( focus) {
            case FOCUS_C:
                editText = etCash;
                break;
            case FOCUS_Y:
                editText = etYen;
                break;
            case FOCUS_E:
                editText = etExpression;
                break;
        }
        int cursor = editText.getSelectionStart();
        String text = editText.getText().toString();

        // Every key text is one character, so the cursor moves one place past it: "12" with the
        // cursor at 1 and "+" gives "1+2" with the cursor at 2.
        String ans = text.substring(0, cursor) + str + text.substring(cursor);
        editText.setText(ans);

        editText.setSelection(cursor + 1);
    }

    /***********************************************************************/
    /*  メニューボタン押下  */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Items depend on menuflg: the return item on the list screen, otherwise the two web-page
        // items.
        super.onCreateOptionsMenu(menu);

        if (menuflg) {
            // メニュー項目の登録
            menu.add(0, MENU_RETURN, 0, "戻る");
        }else{
            menu.add(0,2, 0,"プライバシーポリシー");
            menu.add(0,3, 0,"Example Apps Home Page");
        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // The menu is cleared and rebuilt each time it opens, so it follows the current screen,
        // which onCreateOptionsMenu alone would fix at first creation.
        menu.clear();
        if (menuflg) {
            // メニュー項目の登録
            menu.add(0, MENU_RETURN, 0, "戻る");
        }else{
            menu.add(0,2, 0,"プライバシーポリシー");
            menu.add(0,3, 0,"Example Apps Home Page");
        }

        return true;
    }


    /***********************************************************************/
    /*  OPTIONボタン選択時  */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Returns from the list screen by showing the retained main layout.
            case MENU_RETURN:
                dspScrnMain();
                return true;

            case 2:
                // Replaces the whole screen with the main layout resource and loads the page into
                // its web view.
                setContentView( R.layout.main) ;
                WebView webView = this.findViewById(R.id.webview) ;
                webView.loadUrl("https://apps.example/android_appli/ex/privacy_policy.html") ;
                return true;

            case 3:
                setContentView( R.layout.main) ;
                WebView webView1 = this.findViewById(R.id.webview) ;
                // JavaScript is turned on only for this page.
                webView1.getSettings().setJavaScriptEnabled(true);
                webView1.loadUrl("https://apps.example/home/") ;
                return true;
        }
        // Ids not handled above are reported as not consumed.
        return false;
    }

    /***********************************************************************/
    /**
     *
     *  1文字読み込み
     */
    static boolean readCh() {
        // At the end of input it returns false and leaves currentChar unchanged, so callers see
        // the last character again; number() uses the return value to tell a real next character
        // from this repeat.
        if(input.length()==inputPos) {
            return false;
        }
        currentChar = input.charAt(inputPos);
        inputPos++;
        return true;
    }
    /***********************************************************************/
    /**
     *
     *  式の解析
     */
    double expression() throws Exception {
        // Adds and subtracts terms from left to right, so "10-3-2" gives 7 and then 5. The loop
        // ends at any other character, including a repeated final character at end of input.
        double e = term();
        while( currentChar=='+'||currentChar=='-') {
            switch( currentChar) {
                case '+':
                    readCh();
                    e+=term();
                    break;
                case '-':
                    readCh();
                    e-=term();
                    break;
            }
        }
        return e;
    }
    /***********************************************************************/
    /**
     *
     *  項の解析
     */
    double term() throws Exception {
        // Multiplies and divides factors from left to right, so "8/2*3" gives 12. A zero divisor
        // throws, which onCalc reports as an error.
        double t = factor();
        double divisor;
        while( currentChar=='*'||currentChar=='/') {
            switch( currentChar) {
                case '*':
                    readCh();
                    t*=factor();
                    break;
                case '/':
                    readCh();
                    divisor = factor();
                    if( divisor==0) {
                        throw new Exception(); // 0除算エラー
                    }
                    t/=divisor;
                    break;
            }
        }
        return t;
    }
    /***********************************************************************/
    /**
     *
     *  因子の解析
     */
    double factor() throws Exception {
        // Anything other than '(' goes to number(), which rejects what is not a number.
        if( currentChar!='(') {
            return number();
        } else {
            readCh();
            double e = expression();
            // After the inner expression the cursor must sit on ')'; "(2+3" ends on '3' and
            // throws.
            if(currentChar!=')'){
                throw new Exception(); // '(' に対応する ')' がない
            }
            readCh();
            return e;
        }
    }
    /***********************************************************************/
    /**
     *
     *  数値を解析して数値を返す
     */
    double number() throws Exception {
        // An optional leading sign is consumed first, so "-5" and "+5" parse, and "2--3" reads as
        // 2 minus -3.
        boolean positive = true;
        double n;
        n = 0;
        if( currentChar=='+'||currentChar=='-') {
            positive = currentChar=='+';
            readCh();
        }
        // An empty expression leaves currentChar at 0 from onCalc, which fails here.
        if( !Character.isDigit(currentChar)) {
            throw new Exception(); // 数字で始まらない場合
        }
        n=currentChar-'0';

        do {
            if(!readCh()) {
                break;   // 入力が終了した場合
            }
            // A '(' straight after digits, as in "2(3)", is an error rather than an implied
            // multiplication.
            if(currentChar=='(') {
                throw new Exception();   // '(' が連続する場合
            }
            if(Character.isDigit(currentChar)) {
                // Builds the integer part digit by digit: "42" gives 4, then 4 * 10 + 2.
                n=n*10+currentChar-'0';
            } else {
                break;   // 次の計算文字
            }
        } while (true);
        // Fraction digits are added as d * 0.1, d * 0.01 and so on. A bare trailing '.', as in
        // "1.", adds nothing and gives 1, while a second '.', as in "1..2" or "1.2.3", is an error.
        // The summing leaves binary noise: 1.23 may come out as 1.2300000000000002, and the
        // rounding below turns it back into 1.23.
        if( currentChar=='.') {
            double place = 1.0;
            do {
                if( !readCh()) {
                    break;     // 入力が終了した場合
                }
                if( currentChar=='.') {
                    throw new Exception();
                }
                if( Character.isDigit( currentChar) ) {
                    place /= 10;
                    n+=(currentChar-'0')*place;
                    // Stops once the last character is consumed, leaving currentChar on that
                    // digit.
                    if( input.length()==inputPos) {
                        break;     // 入力が終了した場合
                    }
                } else {
                    break;     // 次の計算文字
                }
            } while(true);
            //  丸め誤差の除去： 9 桁に丸める
            n = new BigDecimal( String.valueOf( n)).setScale( 9, BigDecimal.ROUND_HALF_UP).doubleValue();
        }
        // Y marks a yen amount. A digit after the suffix, as in "5Y3", throws. Another suffix or
        // '.' throws only when a new character was read, so a final 'Y' seen again at end of input
        // passes.
        if( currentChar=='Y') {
            boolean flg = readCh(); // 次の文字を読み飛ばす
            if( Character.isDigit( currentChar) ) {
                throw new Exception(); // エラー文字が連続4
            }
            if( currentChar=='Y'||currentChar=='C'||currentChar=='%'||currentChar=='.') {
                if(flg) {
                    throw new Exception(); // エラー文字が連続1
                }
            }
            // Converted only when the answer is in foreign currency: with rates 1 and 150, "300Y"
            // under 外＝ gives 300 * 1 / 150 = 2, while under 円＝ it stays 300.
            if(!yenflg) {
                //  円→外貨
                n = n * cashAmount / yenAmount;
                n = new BigDecimal( String.valueOf( n)).setScale( 9, BigDecimal.ROUND_HALF_UP).doubleValue();
            }
        } else if(currentChar=='C') {
            boolean flg = readCh(); // 次の文字を読み飛ばす
            if( Character.isDigit( currentChar) ) {
                throw new Exception(); // エラー文字が連続4
            }
            if( currentChar=='Y'||currentChar=='C'||currentChar=='%'||currentChar=='.') {
                if(flg) {
                    throw new Exception(); // エラー文字が連続2
                }
            }
            // With rates 1 and 150, "2C" under 円＝ gives 2 * 150 / 1 = 300; under 外＝ it stays 2.
            if(yenflg) {
                //  外貨→円
                n = n * yenAmount / cashAmount;
                n = new BigDecimal( String.valueOf( n)).setScale( 9, BigDecimal.ROUND_HALF_UP).doubleValue();
            }
        } else if( currentChar=='%') {
            boolean flg = readCh(); // 次の文字を読み飛ばす
            if( Character.isDigit( currentChar) ) {
                throw new Exception(); // エラー文字が連続3
            }
            if( currentChar=='Y'||currentChar=='C'||currentChar=='%'||currentChar=='.') {
                if(flg) {
                    throw new Exception(); // エラー文字が連続3
                }
            }
            // Percent scales by one hundredth, so "50%" gives 0.5 and "200*10%" gives 20.
            n = n * 0.01;
        }
        // The sign is applied after any conversion or percent, so "-300Y" under 外＝ gives -2.
        if( !positive) n = -n;
        return n;
    }
    /***********************************************************************/
    /**
     *
     *  計算処理を行う
     */
    public void onCalc() {
        String strExpression = etExpression.getText().toString();

        // Clears the parser state left by an earlier run.
        currentChar = 0;
        inputPos = 0;

        // Rates are checked only when the expression converts. Both fields must be non-empty, and
        // a '.' as first or last character, as in ".5" or "5.", is rejected.
        if( strExpression.indexOf("C") >= 0 || strExpression.indexOf("Y") >= 0) {
            String cashStr = etCash.getText().toString();
            String yenStr = etYen.getText().toString();
            if (cashStr.length() == 0 || yenStr.length() == 0 ||
                    cashStr.indexOf(".") == 0 || cashStr.indexOf(".") == cashStr.length() - 1 ||
                    yenStr.indexOf(".") == 0 || yenStr.indexOf(".") == yenStr.length() - 1 ) {
                displayMessage( "式かレートに誤りがあります");
                return;
            }
        }

        // Checks that parentheses balance and that the character after each ')' is not a digit,
        // '(', Y, C or %, so "(2)3" and "(1)Y" are rejected before parsing.
        int countL = 0;
        boolean nextC = false;
        for( int i = 0; i < strExpression.length(); i++) {
            String str = strExpression.substring(i, i + 1);
            if( "(".equals(str)) ++countL;
            if( ")".equals(str)) {
                --countL;
                nextC = true;
            } else if( nextC) {
                if( Character.isDigit(str.charAt(0)) ||
                        "(".equals(str) || "Y".equals(str) || "C".equals(str) || "%".equals(str)) {
                    displayMessage( "式かレートに誤りがあります");
                    return;
                }
                // Only the first character after ')' is checked; the flag then clears.
                nextC = false;
            }
        }
        // A count left above or below zero means unbalanced parentheses, as in "(2".
        if( countL != 0) {
            displayMessage( "式かレートに誤りがあります");
            return;
        }

        try {
            String str = etCash.getText().toString();
            // An empty rate field keeps the previous cashAmount. A zero rate is rejected because the Y
            // and C conversions divide by it. A rate that is no number, such as "." or "1..5", fails
            // in parseDouble and shows the error below.
            if( str.length() != 0) {
                cashAmount = Double.parseDouble(str);
                if( cashAmount == 0) {
                    displayMessage( "式かレートに誤りがあります");
                    return;
                }
            }
            str = etYen.getText().toString();
            if( str.length() != 0) {
                yenAmount = Double.parseDouble(str);
                if( yenAmount == 0) {
                    displayMessage( "式かレートに誤りがあります");
                    return;
                }
            }

            // readCh loads the first character into currentChar, which every parse method expects
            // to be already read when it starts.
            input = strExpression;
            inputPos=0;
            readCh();

            String strAnswer = BigDecimal.valueOf(expression()).toPlainString();
            // The answer is written out without an exponent, so 1.23456789E9 shows as 1234567890.
            // Keeps at most 9 decimal places by cutting, not by rounding. "0.3333333333333333" has
            // its '.' at 1 and a length of 18, so it becomes "0.333333333". Shorter answers such
            // as "2.5", and answers with no '.', are shown unchanged.
            if( strAnswer.indexOf(".") >= 0 && strAnswer.indexOf(".") <= strAnswer.length() - 10) {
                strAnswer = strAnswer.substring(0, strAnswer.indexOf(".") + 10);
            }
            tvAnswer.setText(strAnswer);
            // Briefly highlights the answer. The new thread only posts to the handler, so the 100
            // ms sleep and the colour reset both run on the UI thread.
            tvAnswer.setBackgroundColor(Color.YELLOW);
            (new Thread(new Runnable() {
                @Override
                public void run() {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(100);
                            } catch (Exception e) {
                            }
                            tvAnswer.setBackgroundColor(Color.rgb(200,200,255));
                        }
                    });
                }
            })).start();
        } catch (Exception e) {
            // Reports parse errors, division by zero and rate text that parseDouble rejects with
            // one shared message.
            displayMessage( "式かレートに誤りがあります");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restores the texts saved by onPause, or empty strings on first run. It runs after
        // onCreate, so the fields already exist.
        String cashStr = sharedPreferences.getString("cashNow", "");
        String yenStr = sharedPreferences.getString("yenNow", "");
        String strExpression = sharedPreferences.getString("expNow", "");
        etCash.setText(cashStr);
        etYen.setText(yenStr);
        etExpression.setText(strExpression);
    }

    @Override
    protected void onPause() {
        super.onPause();
        String strC = etCash.getText().toString();
        String strY = etYen.getText().toString();
        String strE = etExpression.getText().toString();
        // Saves the three field texts whenever the screen leaves the foreground, for onResume to
        // restore.
        editor.putString("cashNow", strC);
        editor.putString("yenNow", strY);
        editor.putString("expNow", strE);
        editor.commit();
    }
}
