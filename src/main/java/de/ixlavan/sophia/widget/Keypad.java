/*
 * Shows a ten-key numeric keypad that builds a code in a text view and reports each step of entry
 * to a KeypadController. A digit click appends the digit. On the first digit after a reset it
 * fires onStartEntering, then onDigitEntered, and onMaxDigitsEntered when the code reaches full
 * length. It then validates the code, either at once or after a delay through a Handler message.
 * Validation asks the controller whether the code is valid, colors the text and enables or
 * disables the select button. KeypadConfig holds the colors, maximum length, delay and display
 * flags, and the keypad reads it on every click, validation and reset. init installs a default
 * config before calling reset, so those reads always find one.
 */
package de.ixlavan.sophia.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import de.ixlavan.sophia.R;
import de.ixlavan.sophia.audio.SoundManager;
import de.ixlavan.sophia.model.SACOContainer;
import de.ixlavan.sophia.util.ModelUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Ein Widget welches ein 10 Tasten Keypad darstellt um sinnvoller weise mit PINs und anderen
 * Zahlencodes umgehen zu können sowie Benutzerinteraktion mit diesen.
 */
public class Keypad extends FrameLayout {
  
  /**
   * isValidCode and getDetailText are queried during validation; the other methods are
   * notifications fired from clicks.
   */
  public static interface KeypadController {

    public void onDigitEntered(String lastDigit);
    public void onMaxDigitsEntered(int maxDigitCount);
    public void onStartEntering();
    public void onCancel();
    public void onSelect(String selectedCode);
    /**
     * Called only with a non-empty code; the result enables the select button and picks the valid
     * color.
     */
    public boolean isValidCode(String code);
    /**
     * Asked only for a code that passed isValidCode while displayItemTitle is set; the returned
     * text goes into the detail view.
     */
    public String getDetailText(String validPIN);
    
  }
  
  public static class KeypadColors {
    
    public static final KeypadColors DEFAULT_COLORS = new KeypadColors(Color.WHITE, 0xFF0099FF, 0xFFCC0000);

    
    public final int normal;
    public final int valid;
    public final int invalid;
    
    /**
     * The parameter order is normal, valid, invalid, which matches the order used by
     * DEFAULT_COLORS.
     */
    public KeypadColors(int normal, int valid, int invalid) {
      this.invalid = invalid;
      this.normal = normal;
      this.valid = valid;
    }
    
  }
  
  /**
   * The keypad reads these fields each time it needs them, so later changes take effect on the
   * next click. The one exception is displayItemTitle, whose visibility is applied only in
   * initFromConfig.
   */
  public static class KeypadConfig {
    
    private KeypadColors colors;
    /**
     * configureFrom never sets this, so it stays 0 until setMaxDigitCount is called; at 0 every
     * digit click is ignored because length < 0 is never true.
     */
    private int maxDigitCount;
    /**
     * Delay in milliseconds; 0 or less validates synchronously after each digit.
     */
    private int validationLatency;
    private boolean keySoundsEnabled;
    private boolean displayActivity;
    private boolean displayItemTitle;

    public KeypadConfig(Resources r) {
      this(r, null);
    }
    
    public KeypadConfig(Resources r, SACOContainer rootContainer) {
      configureFrom(r, rootContainer);
    }
    
    /**
     * Each lookup passes the default used when the container supplies no value; the ModelUtil
     * calls receive null when the single-argument constructor is used.
     */
    private void configureFrom(Resources r, SACOContainer rootContainer) {
      colors = ModelUtil.getKeypadColors(rootContainer);
      validationLatency = ModelUtil.getKeypadLookupLatency(rootContainer, 0); // standard: 0 ms
      keySoundsEnabled = ModelUtil.getKeypadPlaysKeySound(rootContainer, true); // standard: true 
      displayActivity = ModelUtil.getKeypadIndicatesActivity(rootContainer, false); // standard false
      displayItemTitle = ModelUtil.getKeypadDisplaysItemTitle(rootContainer, false); // standard false
    }

    public void setMaxDigitCount(int maxDigitCount) {
      this.maxDigitCount = maxDigitCount;
    }
    
    public void setValidationLatency(int latency) {
      this.validationLatency = latency;
    }
    
    public void setKeySoundsEnabled(boolean enabled) {
      this.keySoundsEnabled = enabled;
    }
    
    public boolean getKeySoundsEnabled() {
      return keySoundsEnabled;
    }
    
    public void setDisplayActivity(boolean displayActivity) {
      this.displayActivity = displayActivity;
    }

    public void setDisplayItemTitle(boolean displayItemTitle) {
      this.displayItemTitle = displayItemTitle;
    }
    
    
  }
  
  /**
   * The only message "what" the ValidationHandler acts on.
   */
  private static final int MSG_VALIDATE = 1;
  
  private TextView codeTextView;
  private ArrayList<View> numericButtons;
  private View clearButton;
  private View selectButton;
  /**
   * True from reset until the first digit, so onStartEntering fires once per entry.
   */
  private boolean isClean;
  private Handler handler; 
  private KeypadConfig config;
  private KeypadController controller;
  private TextView detailTextView;
  private View activityIndicator;
  
  public Keypad(Context context, AttributeSet attributeSet, int defStyle) {
    super(context, attributeSet, defStyle);
    init(context);
  }
  
  public Keypad(Context context, AttributeSet attributeSet) {
    super(context, attributeSet);
    init(context);
  }
  
  public Keypad(Context context) {
    super(context);
    init(context);
  }
  
  /**
   * Passing null makes initFromConfig create a default config.
   */
  public void setConfig(KeypadConfig config) {
    this.config = config;
    initFromConfig();
  }

  private void initFromConfig() {
    if (config == null) {
      config = new KeypadConfig(getResources());
    }
    // The detail view is only ever made visible here, never hidden, so clearing the flag later
    // leaves it shown.
    if (config.displayItemTitle) {
      detailTextView.setTextColor(config.colors.normal);
      detailTextView.setVisibility(VISIBLE);
    }
  }

  public KeypadConfig getKeypadConfig() {
    return config;
  }

  /**
   * The order matters. Inflating must come before the lookups. The handler must exist before
   * reset, which may remove its messages. initFromConfig must come before reset, which reads
   * config.colors.
   */
  private void init(Context context) {
    
    inflate(context, R.layout.keypad, this);    
    
    final OnClickListener handleClick = new OnClickListener() {

      @Override
      public void onClick(View v) {
        handleClick(v);
      }
    };
    
    // text view
    this.codeTextView = (TextView) findViewById(R.id.keypad_text);
    this.detailTextView = (TextView) findViewById(R.id.keypad_details);
    this.activityIndicator = findViewById(R.id.keypad_indicator);
    
    // numeric buttons
    this.numericButtons = new ArrayList<View>(10);
    this.numericButtons.add(findViewById(R.id.keypad_zero));
    this.numericButtons.get(0).setOnClickListener(handleClick);
    this.numericButtons.add(findViewById(R.id.keypad_one));
    this.numericButtons.get(1).setOnClickListener(handleClick);
    this.numericButtons.add(findViewById(R.id.keypad_two));
    this.numericButtons.get(2).setOnClickListener(handleClick);
    this.numericButtons.add(findViewById(R.id.keypad_three));
    this.numericButtons.get(3).setOnClickListener(handleClick);
    this.numericButtons.add(findViewById(R.id.keypad_four));
    this.numericButtons.get(4).setOnClickListener(handleClick);
    this.numericButtons.add(findViewById(R.id.keypad_five));
    this.numericButtons.get(5).setOnClickListener(handleClick);
    this.numericButtons.add(findViewById(R.id.keypad_six));
    this.numericButtons.get(6).setOnClickListener(handleClick);
    this.numericButtons.add(findViewById(R.id.keypad_seven));
    this.numericButtons.get(7).setOnClickListener(handleClick);
    this.numericButtons.add(findViewById(R.id.keypad_eight));
    this.numericButtons.get(8).setOnClickListener(handleClick);
    this.numericButtons.add(findViewById(R.id.keypad_nine));
    this.numericButtons.get(9).setOnClickListener(handleClick);
    
    // action buttons
    selectButton = findViewById(R.id.keypad_select);
    selectButton.setOnClickListener(handleClick);
    clearButton = findViewById(R.id.keypad_clear);
    clearButton.setOnClickListener(handleClick);
    
    // other stuff
    this.handler = new ValidationHandler(this);
    initFromConfig();
    reset();
    
  }
  
  public void setController(KeypadController controller) {
    this.controller = controller;
  }
  
  private void handleClick(View v) {
        
    // play sound
    if (config.keySoundsEnabled) {
      SoundManager.getInstance().playSound(SoundManager.BUTTON_CLICK);
    }
    
    int id = v.getId();
    // Ziffern
    switch (id) {
      // The empty case blocks fall through to keypad_nine, so all ten digit ids share one branch.
      case R.id.keypad_zero: {}
      case R.id.keypad_one: {}
      case R.id.keypad_two: {}
      case R.id.keypad_three: {}
      case R.id.keypad_four: {}
      case R.id.keypad_five: {}
      case R.id.keypad_six: {}
      case R.id.keypad_seven: {}
      case R.id.keypad_eight: {}
      case R.id.keypad_nine: {
        // nur eintragen, wenn noch nicht complett
        if (codeTextView.getText().length() < config.maxDigitCount) {
          // indexOf maps the clicked view to its digit, e.g. the keypad_three view sits at index 3
          // and yields "3".
          handleDigitEntered(String.valueOf(numericButtons.indexOf(v)));
        }
        return;
      }
    }
    // ...oder Aktion
    switch (id) {
      // Resetting first means the controller sees an empty field when onCancel runs.
      case R.id.keypad_clear: {
        reset();
        // notify controller
        if (controller != null) {
          controller.onCancel();
        }
        return;
      }
      case R.id.keypad_select: {
        // notify controller
        if (controller != null) {
          // Passes the text exactly as displayed.
          controller.onSelect(codeTextView.getText().toString());
        }
        return;
      }
    }
  }
  
  private void handleDigitEntered(String digit) {
    
    // Builds the new code from the displayed text, since the text view is the only store of the
    // code.
    StringBuffer code = new StringBuffer(codeTextView.getText());
    
    if (this.isClean) {
      this.isClean = false;
      // start entering passed
      if (controller != null) {
        controller.onStartEntering();
      }
    }
    code.append(digit);
    
    codeTextView.setText(code);
    updateButtonStates();
    
    // Event 2
    if (controller != null) {
      controller.onDigitEntered(digit);
    }
    
    // Event 3
    if (code.length() == config.maxDigitCount && controller != null) {
      controller.onMaxDigitsEntered(config.maxDigitCount);
    }
    
    // trigger nach verzögerung
    if (config.validationLatency > 0) {
      handler.removeMessages(MSG_VALIDATE);
      // add new msg after latency passed
      handler.sendMessageDelayed(handler.obtainMessage(MSG_VALIDATE), config.validationLatency);
    } else {
      validateInput();
    }
    
  }

  /**
   * Called after each digit. The clear button becomes enabled here and only reset disables it
   * again.
   */
  private void updateButtonStates() {
    
    // maximalen anzahl an digits erreicht:
    if (codeTextView.getText().length() == config.maxDigitCount) {
      setNumericButtonsEnabled(false); // disable all numeric buttons
    } else {
      setNumericButtonsEnabled(true); // enable all numeric buttons
    }
    
    // clear button
    this.clearButton.setEnabled(true);
  }
  
  /**
   * Prüft ob die bisher eingegebenen Ziffern kombiniert für eine gültige, selektierbare 
   * Eingabe stehen. Wenn ja, wird diese farblich markiert und der selectButton aktiviert.
   */
  void validateInput() {
    
    String code = this.codeTextView.getText().toString();
    
    // validiert nur, wenn controller verfügbar
    if (controller != null) {
      
      // text ist nicht leer
      if (code.length() != 0) {
        
        boolean valid = controller.isValidCode(code.toString());
        selectButton.setEnabled(valid);
  
        if (valid) {
          codeTextView.setTextColor(config.colors.valid);
          if (config.displayItemTitle) {
            detailTextView.setText(controller.getDetailText(code));
          }
        } else {
          // wert ist noch nicht selektierbar weil:
          // wenn maximale länge erreicht, aber ungültiger wert: rot
          if (code.length() == config.maxDigitCount) {
            codeTextView.setTextColor(config.colors.invalid);
          } else {
            codeTextView.setTextColor(config.colors.normal);
          }
          detailTextView.setText(""); 
        }
      }
    }
  }
  
  private void setNumericButtonsEnabled(boolean enabled) {
    for (View v : this.numericButtons) {
      v.setEnabled(enabled);
    }
  }
  
  /**
   * Restores the clean state: digits on, clear and select off, empty text in the normal color.
   */
  public void reset() {
    setNumericButtonsEnabled(true); // enable all numeric buttons
    clearButton.setEnabled(false);
    selectButton.setEnabled(false);
    codeTextView.setText("");
    codeTextView.setTextColor(config.colors.normal);
    detailTextView.setText("");
    // Drops a delayed validation that is still queued from before the reset.
    if (config.validationLatency > 0) {
      handler.removeMessages(MSG_VALIDATE);
    }
    // Makes the next digit fire onStartEntering again.
    this.isClean = true;
  }

  /**
   * Static with a WeakReference so that queued messages do not keep the Keypad reachable. The
   * no-argument Handler constructor binds it to the Looper of the thread that creates the keypad.
   */
  private static class ValidationHandler extends Handler {
    private final WeakReference<Keypad> keypadRef;
    public ValidationHandler(Keypad keypad) {
      this.keypadRef = new WeakReference<Keypad>(keypad);
    }
    @Override
    public void handleMessage(Message msg) {
      // Messages with any other "what" are ignored.
      switch (msg.what) {
        case MSG_VALIDATE:
          Keypad keypad = keypadRef.get();
          // keypad prüfen, ob das Keypad nicht schon gcd wurde
          if (keypad != null) {
            keypad.validateInput();
          }
          break;
      }
    }
  }

}
