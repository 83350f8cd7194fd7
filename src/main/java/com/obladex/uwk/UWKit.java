/*
 * Binds toolkit widgets to observable Variable objects in both directions, so a widget shows its
 * variable's value and user actions write validated values back. Each public new* method asks the
 * static WidgetFactory for a widget, then calls a private connect overload. That overload
 * registers a VariableObserver that pushes variable changes into the widget, and a widget listener
 * that validates user input and stores it through setVariableValue. Translator, resource loader,
 * default formats, error handler and factory are process-wide static state shared by every call,
 * so the factory and resource loader must be set before any widget or image is created. Arithmetic
 * and string combinators build derived variables that compute their value on read and re-fire
 * change events when either source changes.
 */
package com.obladex.uwk;

import com.obladex.uwk.widgets.ActionListener;
import com.obladex.uwk.widgets.Button;
import com.obladex.uwk.widgets.Canvas;
import com.obladex.uwk.widgets.CardLayout;
import com.obladex.uwk.widgets.CheckBox;
import com.obladex.uwk.widgets.ColorPicker;
import com.obladex.uwk.widgets.ComboBox;
import com.obladex.uwk.widgets.EditListener;
import com.obladex.uwk.widgets.FileDialogCallback;
import com.obladex.uwk.widgets.FocusListener;
import com.obladex.uwk.widgets.Image;
import com.obladex.uwk.widgets.Label;
import com.obladex.uwk.widgets.Layout;
import com.obladex.uwk.widgets.OpenGLCanvas;
import com.obladex.uwk.widgets.Picture;
import com.obladex.uwk.widgets.RadioButton;
import com.obladex.uwk.widgets.SourceCodeEditor;
import com.obladex.uwk.widgets.SplitLayout;
import com.obladex.uwk.widgets.TabbedLayout;
import com.obladex.uwk.widgets.TextField;
import com.obladex.uwk.widgets.ToggleButton;
import com.obladex.uwk.widgets.Widget;
import com.obladex.uwk.widgets.WidgetFactory;

import java.io.File;
import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.Format;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.LinkedList;

public class UWKit {

    /**
     * When null, translate returns its input unchanged, so an application with no translator shows
     * the raw strings.
     */
    private static Translator m_Translator;
    private static ResourceLoader m_ResourceLoader;
    /**
     * These three formats are read only by getFormatter; each stays null until set, and then a
     * standard NumberFormat or a pass-through format is used instead.
     */
    private static Format m_DefaultFloatFormat;
    private static Format m_DefaultIntegerFormat;
    private static Format m_DefaultFormat;
    /**
     * Every widget, layout, dialog, sound and scheduling call dereferences this without a check,
     * so it must be assigned before the first such call or a NullPointerException follows.
     */
    public static WidgetFactory m_Factory;

    private static LinkedList<LinkedList<VariableValue>> m_UndoStack = new LinkedList<LinkedList<VariableValue>>();
    /**
     * When non-null, every change made through setVariableValue is pushed onto its front, so the
     * newest change comes first; when null, changes are applied without being recorded.
     */
    private static LinkedList<VariableValue> m_UndoList;
  
    /**
     * Optional; each catch block in the connect methods checks it for null, so with no handler a
     * rejected value is only reverted in the widget and the exception goes nowhere.
     */
    private static ErrorHandler m_ErrorHandler;

    /**
     * Sentinel compared by identity in the toggle button listener to mean that no unset value was
     * given; a private object cannot equal any value a caller passes, null included.
     */
    private static final Object NO_UNSET = new Object();
    
    public static String translate(String s) {
        if (m_Translator != null)
            return m_Translator.translate(s);
        return s;
    }
    
    public static void setTranslator(Translator t) {
        m_Translator = t;
    }
  
    public static void setResourceLoader(ResourceLoader resourceLoader) {
        m_ResourceLoader = resourceLoader;
    }
    
    /**
     * Delegates straight to the loader, so setResourceLoader must have been called before this.
     */
    public static void setResourceClass(Class c) {
        m_ResourceLoader.setResourceClass(c);
    }
  
    public static void setDefaultFloatFormat(Format format) {
        m_DefaultFloatFormat = format;
    }
    
    public static void setDefaultIntegerFormat(Format format) {
        m_DefaultIntegerFormat = format;
    }
    
    public static void setDefaultFormat(Format format) {
        m_DefaultFormat = format;
    }
    
    /**
     * The factory receives whichever resource loader is current at call time together with the
     * path.
     */
    public static Image loadImage(String path) {
        return m_Factory.createImage(m_ResourceLoader, path);
    }

    /**
     * Values of different runtime classes are refused rather than compared, so Integer 1 against
     * Double 1.0 throws instead of returning false. Two nulls are equal through the identity test,
     * and null against a non-null value is simply unequal, with no exception.
     */
    @SuppressWarnings("unchecked")
    private static boolean isEqual(Object v1, Object v2) {
        if (v1 != null && v2 != null && 
                v1.getClass() != v2.getClass())
            throw new IllegalArgumentException(
                "Uncompareble object types " + v1.getClass().getSimpleName() + "(" + v1 + ")," + 
                                               v2.getClass().getSimpleName() + "(" + v2 + ")");
        return (v1 != null && v1.equals(v2)) || (v1 == v2);
    }
    
    public static void setErrorHandler(ErrorHandler handler) {
        m_ErrorHandler = handler;
    }
  
    public static ErrorHandler getErrorHandler() {
        return m_ErrorHandler;
    }
    
    /**
     * Every user-driven write in this class goes through here so that it can be recorded; the
     * entry holds the value being written, not the value it replaces.
     */
    private static void setVariableValue(Variable variable, Object value) {
        if (m_UndoList != null) {
            m_UndoList.addFirst( new VariableValue(variable, value) );
        }
        variable.setValue(value);
    }
    
    public static Label newLabel(String text) {
        // The text is translated once and wrapped in a SimpleVariable, so a translator set later
        // does not change this label.
        return newLabel(new SimpleVariable( translate(text) ));        
    }
    
    public static ColorPicker newColorPicker (Variable value) {
        ColorPicker colorPicker = m_Factory.createColorPicker();
        connect(colorPicker, value);
        return colorPicker;
    }
    
    
    /**
     * The observer pushes the variable's toString into the picker, and the action listener writes
     * the picker's color string back. validate runs before the write, so a rejected color leaves
     * the variable unchanged and the exception is left to whatever invoked onAction.
     */
    private static void connect (final ColorPicker colorPicker, final Variable text) {
        text.addObserver(new VariableObserver() {
            @Override
            public void valueChanged(Variable var) {
                colorPicker.setColor(text.getValue().toString());
            }
        });
        colorPicker.addActionListener(new ActionListener() {
            @Override
            public void onAction() {
                String str = colorPicker.getColor();
                text.validate(str);
                setVariableValue(text, str);
            }
        });
    }
    
    public static Label newLabel(final Variable text) {
        // The initial text is read once here from toString, so a null value throws; after this,
        // only the observer registered by connect changes the text.
        Label label = m_Factory.createLabel(text.getValue().toString());
        connect(label, text);
        return label;   
    }
    
    /**
     * One-way binding: a label takes no input, so only a variable observer is registered.
     */
    private static void connect (final Label label, final Variable text) {
        text.addObserver(new VariableObserver() {
            @Override
            public void valueChanged(Variable var) {
                label.setText(text.getValue().toString());
            }
        });        
    }
    
    public static ComboBox newComboBox(Variable variable, Object...itemsLabelsAndValues) {
        // Arguments alternate label and value. Five arguments give cnt 2, and 2*2 != 5, so an odd
        // count is rejected; ("A", 1, "B", 2) splits into items {"A","B"} and values {1,2}.
        int cnt = itemsLabelsAndValues.length/2;
        if (itemsLabelsAndValues.length != cnt*2)
            throw new IllegalArgumentException("Uneven number of items and values");
        
        Object [] items = new Object[cnt];
        Object [] values = new Object[cnt];
        for(int i=0;i<cnt;++i) {
            items[i] = itemsLabelsAndValues[i*2+0];
            values[i] = itemsLabelsAndValues[i*2+1];
        }
        return newComboBox(variable, items, values);
    }
    
    /**
     * Passing null for values makes the item objects serve as the values, because connect falls
     * back to items.
     */
    public static ComboBox newComboBox(Variable variable, Object[] items, Object [] values) {
        ComboBox comboBox = m_Factory.craeteComboBox(items);
        connect(comboBox, variable, items, values);
        return comboBox;
    }
    
    private static void connect(final ComboBox comboBox, final Variable variable, final Object items[], final Object values[]) {
        // oldSelectedIndex is a one-element array because anonymous classes may only capture final
        // locals, yet both listeners must share and update it. It holds the index last pushed from
        // the variable and is used to restore the selection after a rejected user choice.
        final Object valueArray[] = values != null ? values : items;
        final int [] oldSelectedIndex = new int[1];
        oldSelectedIndex[0] = 0;
        variable.addObserver(new VariableObserver() {
            @Override
            public void valueChanged(Variable var) {
                Object value = variable.getValue();
                int selectedIndex = -1;
                // The loop runs to items.length while indexing valueArray, so values must be at
                // least as long as items. The first matching entry wins, and a value that matches
                // none gives -1, which is passed to setSelectedIndex unchanged. isEqual throws if
                // the variable's value and an entry differ in class, for example an Integer
                // variable against Long values.
                for(int i=0;i<items.length;++i) {
                    if (isEqual(value, valueArray[i])) {
                        selectedIndex = i;
                        break;
                    }
                }
                oldSelectedIndex[0]=selectedIndex;
                comboBox.setSelectedIndex(selectedIndex);
            }
        });
        comboBox.addActionListener(new ActionListener() {
            @Override
            public void onAction() {
                int newSelectedIndex = comboBox.getSelectedIndex();
                // A negative index, such as the one left by setSelectedIndex(-1), or an index past
                // the values is ignored, and the variable keeps its value.
                if (newSelectedIndex >= 0 && newSelectedIndex < valueArray.length) {
                    Object newValue = valueArray[newSelectedIndex];
                    try {
                        variable.validate(newValue);
                        setVariableValue(variable, newValue);
                    } catch (InvalidValueException exception) {
                        // A rejected value returns the selection to the index the variable last
                        // produced, then reports the exception if a handler is set.
                        comboBox.setSelectedIndex(oldSelectedIndex[0]);
                        if (m_ErrorHandler != null)
                            m_ErrorHandler.handleException(exception, variable, newValue);
                    }
                }
            }
        });
        
    }
    
    /**
     * Uses Boolean.TRUE as the checked value and Boolean.FALSE as the unchecked one, so the
     * variable is expected to hold Booleans; any other class makes isEqual throw.
     */
    public static CheckBox newCheckBox (Variable value, String text) {
        return newCheckBox(value, translate(text), Boolean.TRUE, Boolean.FALSE);
    }
    
    public static CheckBox newCheckBox (Variable value, Variable text) {
        return newCheckBox(value, text, Boolean.TRUE, Boolean.FALSE);
    }
    
    public static CheckBox newCheckBox(Variable variable, String text, Object onValue, Object offValue) {
        return newCheckBox(variable, new SimpleVariable( translate(text)), onValue, offValue);
    }
    
    public static CheckBox newCheckBox(Variable variable, Variable text, Object onValue, Object offValue) {
        // Created with empty text; the caption comes only from the text variable's observer.
        CheckBox checkBox = m_Factory.createCheckBox("");
        connect(checkBox, variable, text, onValue, offValue);
        return checkBox;
    }
    
    private static void connect (final CheckBox button, final Variable variable, final Variable text, final Object setValue, final Object unsetValue) {
        button.addActionListener(new ActionListener() {
            @Override
            public void onAction() {
                // Each click flips the value according to the variable, not the widget state. With
                // TRUE/FALSE, a value of TRUE becomes FALSE, and any value other than setValue,
                // null included, becomes setValue. validate runs first, so a rejected value leaves
                // the variable unchanged.
                Object modValue = isEqual(variable.getValue(), setValue) ? unsetValue : setValue;
                variable.validate(modValue);                
                setVariableValue(variable, modValue);
            }
        });
        variable.addObserver(new VariableObserver() {
            @Override
            public void valueChanged(Variable var) {
                // Selection is recomputed from the variable on every change, so the box stays
                // correct after writes from anywhere, not only after clicks.
                button.setSelected(isEqual(variable.getValue(), setValue));
            }
        });
        text.addObserver(new VariableObserver() {
            @Override
            public void valueChanged(Variable var) {
                button.setText(text.getValue().toString());
            }
        });
        
    }
    
    public static RadioButton newRadioButton (Variable value, String text, Object setValue) {
        return newRadioButton(value, new SimpleVariable( translate(text)), setValue);
    }
    
    public static RadioButton newRadioButton (Variable value, Variable text, Object setValue) {
        RadioButton radioButton = m_Factory.createRadioButton(text.getValue().toString());
        connect(radioButton, value, text, setValue);
        return radioButton;
    }
    
    private static void connect (final RadioButton button, final Variable variable, final Variable text, final Object setValue) {
        button.addActionListener(new ActionListener() {
            @Override
            public void onAction() {
                // A click always writes setValue, without validation, even when the variable
                // already holds it. The button is deselected only when its observer sees the
                // variable hold some other value.
                setVariableValue(variable, setValue);
            }
        });
        
        variable.addObserver(new VariableObserver() {
            @Override
            public void valueChanged(Variable var) {
                button.setSelected(isEqual(variable.getValue(), setValue));
            }
        });
        
        text.addObserver(new VariableObserver() {
            @Override
            public void valueChanged(Variable var) {
                button.setText(text.getValue().toString());
            }
        });
        
    }
    
    
    public static ToggleButton newToggleButton (Variable variable, String text, Object setValue) {
        // With NO_UNSET, clicking an already selected toggle cannot clear its variable; see the
        // listener in connect.
        return newToggleButton(variable, text, setValue, NO_UNSET);        
    }
    
    public static ToggleButton newToggleButton (Variable variable, String text, Object setValue, Object unsetValue) {
        return newToggleButton(variable, new SimpleVariable( translate(text)), setValue, unsetValue);      
    }
    
    public static ToggleButton newToggleButton (Variable variable, Variable text, Object setValue) {
        return newToggleButton(null, variable, text, setValue, NO_UNSET);      
    }
    
    public static ToggleButton newToggleButton (Variable variable, Variable text, Object setValue, Object unsetValue) {
        return newToggleButton(null, variable, text, setValue, unsetValue);        
    }
    
    public static ToggleButton newToggleButton (String imagePath, Variable variable, String text, Object setValue) {
        return newToggleButton(imagePath, variable, new SimpleVariable(translate(text)), setValue, NO_UNSET);        
    }
    
    public static ToggleButton newToggleButton (String imagePath, Variable variable, String text, Object setValue, Object unsetValue) {
        return newToggleButton(imagePath, variable, new SimpleVariable( translate(text)), setValue, unsetValue);        
    }
    
    public static ToggleButton newToggleButton (String imagePath, Variable variable, Variable text, Object setValue, Object unsetValue) {
        ToggleButton button = m_Factory.createToggleButton(m_ResourceLoader, imagePath, text.getValue().toString());
        connect(button, variable, text, setValue, unsetValue);
        return button;
    }
    
    private static void connect (final ToggleButton button, final Variable variable, final Variable text, final Object setValue, final Object unsetValue) {
        button.addActionListener(new ActionListener() {
            @Override
            public void onAction() {
                try {
                    // A click when the variable differs from setValue selects it. A click when it
                    // already matches writes unsetValue if one was given; otherwise the value
                    // stays, and fireChangeEvent makes the observer below call setSelected(true),
                    // restoring a button the widget may have just toggled off.
                    if (!isEqual(variable.getValue(), setValue)) {
                        setVariableValue(variable, setValue);
                    } else  {
                        if (unsetValue != NO_UNSET)
                            setVariableValue(variable, unsetValue);
                        else
                            variable.fireChangeEvent();
                    }
                }catch (InvalidValueException exception) {
                    // A rejected write re-syncs the button with the unchanged variable before the
                    // handler is told.
                    button.setSelected(isEqual(variable.getValue(), setValue));
                    if (m_ErrorHandler != null)
                        m_ErrorHandler.handleException(exception, variable, setValue);
                }
                
            }
        });
        
        variable.addObserver(new VariableObserver() {
            @Override
            public void valueChanged(Variable var) {
                button.setSelected(isEqual(variable.getValue(), setValue));
            }
        });
        
        text.addObserver(new VariableObserver() {
            @Override
            public void valueChanged(Variable var) {
                button.setText(text.getValue().toString());
            }
        });
        
    }
    
    /**
     * The formatter is chosen from the variable's current value type and serves both to display
     * and to parse. The variable must be non-null here because getValue is called on it directly.
     */
    public static TextField newTextField(Variable variable, double selectOffset, int nbChar) {
        Object value = variable.getValue();
        return newTextField(variable, selectOffset, nbChar, getFormatter(value), getFormatter(value));
    }
    
    public static TextField newTextField(Variable variable, double selectOffset, int nbChar, Format valueFormat, Format fieldFormat) {
        // A fixed format is wrapped in a SimpleVariable so the main overload can handle fixed and
        // changing formats in the same way.
        return newTextField(variable, selectOffset, nbChar, new SimpleVariable(valueFormat), fieldFormat);
    }
    
    public static TextField newTextField(Variable variable, double selectOffset, int nbChar, Variable valueFormat, Format fieldFormat) {
        // The initial text is nbChar zeros; for example, nbChar 4 gives "0000". The factory
        // creates the field with it.
        String initValue = "";
        for(int i=0;i<nbChar;++i)
            initValue += "0";
        // only numeric values autoselect
        boolean autoselect = false;
        if (variable != null) {
            if (variable.getValue() instanceof Number)
                autoselect = true;
        }
        
        TextField textField = m_Factory.createTextField(initValue, selectOffset, nbChar, autoselect);
        // A null variable yields an unbound field that holds only the zeros.
        if (variable != null) {
            try {
                // Set from toString rather than from the format, so the first text can differ from
                // later formatted text, for example "3.14159" before a "0.00" format shows "3.14".
                // Any exception, such as one from a null value's toString, is printed, and the
                // field is still connected.
                textField.setFieldText(variable.getValue().toString());
            } catch (Exception exc) {
                exc.printStackTrace();
            }
            connect(textField, variable, valueFormat, fieldFormat);
        }
        return textField;
    }
    
    private static void connect(final TextField textField, final Variable variable, final Variable valueFormat, final Format fieldFormat ) {
        // The anonymous object exists only for its instance initializer and fields: prevValue_ and
        // format_ are state shared by every listener registered below, and each of those listeners
        // keeps this object reachable.
        new Object(){

            String prevValue_;
            Format format_;
            
            {
            
                valueFormat.addObserver(new VariableObserver() {
                    @Override
                    public void valueChanged(Variable var) {
                        // A String is taken as a DecimalFormat pattern, so "0.00" shows 3.14159 as
                        // 3.14. Anything else must be a Format, or the cast throws
                        // ClassCastException. The field is refreshed because its text depends on
                        // the format.
                        Object f = valueFormat.getValue();
                        if (f instanceof String)
                            format_ =  new DecimalFormat(f.toString());
                        else
                            format_ = (Format) f;
                        updateField(false);
                    }
                });
                
                textField.setEditListener(new EditListener(){
                   @Override
                    public void onEndEdit(boolean commit) {
                       // Commit parses the text into the variable; cancel forces the formatted
                       // value back even though the field still has focus.
                       if (commit)
                           updateValue();
                       else 
                           updateField(true);
                   }
                });
                
                // A variable change refreshes the field unless the field has focus, see
                // updateField.
                variable.addObserver(new VariableObserver() {
                    @Override
                    public void valueChanged(Variable var) {
                        updateField(false);
                    }
                });
                
                variable.addObserver(new VariableObserver() {
                   @Override
                    public void valueChanged(Variable var) {
                       updateField(false);
                    }
                });
                
                textField.addFocusListener(new FocusListener() {
                   @Override
                    public void focusLost(Widget widget) {
                       updateValue();
                       // an unedited field now shows the value it was left alone for
                       updateField(false);
                    }
                   @Override
                    public void focusGained(Widget widget) {
                       // Selecting all on entry means typing replaces the whole value instead of
                       // inserting into it.
                       textField.selectAll();
                    }
                });
                
            }
                        
            // Without force the field is left alone while it has focus, so an outside change does
            // not overwrite text being typed. prevValue_ is always the text last shown.
            void updateField(boolean force) {
                // A null value leaves both the field text and prevValue_ untouched. format_ must
                // already have been set by the format observer before this runs.
                Object varValue = variable.getValue();
                if (varValue != null && (force || !textField.hasFocus())) {
                    prevValue_ = format_.format(varValue);
                    textField.setFieldText(prevValue_);
                }
            }
            
            void updateValue() {
                String txt = textField.getFieldText();
                // Text equal to what was last shown is not parsed, so leaving a field unedited
                // never writes the displayed, possibly rounded, text back. With "0.00", 3.14159
                // shows as "3.14" and the variable keeps 3.14159.
                if (!txt.equals(prevValue_)) {
                    try {
                        Object numval = null;
                        // A fieldFormat, when given, parses while format_ displays; in the
                        // overloads that take one format, both are the same object.
                        Format fmt = fieldFormat != null ? fieldFormat : format_;
                        try {
                            // A standard NumberFormat parses to Long or Double, so "42" becomes
                            // Long 42, which castToType then turns into the variable's own type.
                            // Format.parseObject(String) throws only when nothing at the start
                            // parses, so with a NumberFormat "42abc" is read as 42.
                            numval = fmt.parseObject(txt);
                        } catch (ParseException exc) {
                            throw new InvalidValueException("Bad value entered");
                        }
                        numval = castToType(variable.getValue(), numval);
                        variable.validate(numval);
                        setVariableValue(variable, numval);
                        textField.selectAll();
                    } catch (Exception exc) {
                        // Parse, cast, range and validation failures all arrive here, and the
                        // variable stays untouched. updateField(false) rewrites the text only if
                        // the field no longer has focus, and the raw text goes to the handler.
                        updateField(false);
                        textField.selectAll();
                        if (m_ErrorHandler != null)
                            m_ErrorHandler.handleException(exc, variable, txt);
                    }
                }
            }
        };
    }
    
    /**
     * Double and Float get the float format. Every other Number, such as Integer or Long, gets the
     * integer format, which shows no fraction digits. Non-numbers, null included, get the general
     * format.
     */
    private static Format getFormatter(Object value) {
        if (value instanceof Number) {
            if (value instanceof Double || value instanceof Float) {
                if (m_DefaultFloatFormat != null)
                    return m_DefaultFloatFormat;
                return NumberFormat.getNumberInstance();
            }else {
                if (m_DefaultIntegerFormat != null)
                    return m_DefaultIntegerFormat;
                return NumberFormat.getIntegerInstance();
            }
        } else {
            if (m_DefaultFormat != null)
                return m_DefaultFormat;
            // Pass-through format for non-numbers: parsing returns the text itself as a String,
            // and formatting uses toString, so a String variable round-trips unchanged. A new
            // instance is created on each call.
            return new Format() {
                @Override
                public Object parseObject(String input) throws ParseException {
                    return input;
                }
                
                @Override
                public StringBuffer format(Object number, StringBuffer buffer, FieldPosition pos) {
                    buffer.append(number.toString());
                    return buffer;
                }
                
                @Override
                public Object parseObject(String input, ParsePosition pos) {
                    return input;
                }
              
            };
        }
    }
    
    private static Object castToType(Object referenceValue, Object value) {
        // A non-Number reference returns value unchanged. For a Number reference, value must
        // itself be a Number or the cast throws ClassCastException, and only the six boxed
        // primitive number types are accepted.
        if (referenceValue instanceof Number) {
            Number castedValue = null;
            Number srcValue = (Number) value;
            if (referenceValue instanceof Double)
                castedValue = srcValue.doubleValue();
            else if (referenceValue instanceof Integer)
                castedValue = srcValue.intValue();
            else if (referenceValue instanceof Float)
                castedValue = srcValue.floatValue();
            else if (referenceValue instanceof Byte)
                castedValue = srcValue.byteValue();
            else if (referenceValue instanceof Short)
                castedValue = srcValue.shortValue();
            else if (referenceValue instanceof Long)
                castedValue = srcValue.longValue();
            else 
                throw new IllegalArgumentException("Unsupported Number type: " + referenceValue.getClass().getSimpleName());
            // Round-trip check on the converted value. Entering 2.5 for an Integer gives 2, and
            // 2.0 != 2.5, so it throws. Entering 300 for a Byte gives 44 and also throws. A
            // fraction or out-of-range value is rejected instead of being silently truncated.
            // A Float keeps the nearest float, so only a value too large for float is rejected.
            boolean mismatch = castedValue instanceof Float
                    ? Float.isInfinite(castedValue.floatValue()) && !Double.isInfinite(srcValue.doubleValue())
                    : srcValue.doubleValue() != castedValue.doubleValue();
            // For a Long reference, a parsed Long 42 passes, but a parsed Double 1e19 becomes
            // Long.MAX_VALUE, whose double value differs from 1e19, so it is rejected.
            if (mismatch)
                throw new IllegalArgumentException("Value entered " + value + " cannot be represented as " + referenceValue.getClass().getSimpleName());
            return castedValue;
        } else {
            return value;
        }
    }
    
    /**
     * Strings are wrapped in SimpleVariable in place, modifying the argument array, and the parts
     * are then joined from the right. ("x=", v, "!") becomes concat(a, concat(v, c)), which reads
     * "x=" + v + "!" at each read. Every non-String argument must be a SimpleVariable, since the
     * private overload casts to it. Null or empty input throws, and a single argument is returned
     * as it is.
     */
    public static Variable concat(Object... values) {
        if (values == null || values.length < 1) 
            throw new IllegalArgumentException( "at least two arguments required");
        for (int i = 0, count = values.length; i < count; i++) {
            if (values[i] instanceof String)
                values[i] = new SimpleVariable(values[i]);
        }
        return concat(0, values);
    }
    
    /**
     * Recursion uses one stack frame per remaining value.
     */
    private static Variable concat(int offset, Object...values) {
        if (values.length - offset < 1) 
            throw new IllegalArgumentException("at least one arguments required");
        if (values.length - offset == 1) 
            return (SimpleVariable)values[offset];
        else 
            return concat((SimpleVariable)values[offset], concat(offset+1, values));
    }
            
    @SuppressWarnings("unused")
    public static Variable concat(final Variable firstVariable, final Variable secondVariable) {
        // Read-only derived variable: the string is rebuilt on every getValue, setValue always
        // throws, and validate accepts anything. A widget that writes back into it therefore fails
        // at setValue.
        final SimpleVariable n = new SimpleVariable("") {
            
            @Override
            public Object getValue() {
                return firstVariable.getValue().toString() + secondVariable.getValue().toString();
            }
            
            @Override
            public void setValue(Object value) {
                throw new IllegalArgumentException("should never be called");
            }
            
            @Override
            public void validate(Object value) {
                
            }
            
        };
        // A change in either source makes n notify its own observers, so anything bound to n
        // updates when either part changes.
        secondVariable.addObserver(new VariableObserver() {
            @Override
            public void valueChanged(Variable var) {
                n.fireChangeEvent();
            }
        });
        firstVariable.addObserver(new VariableObserver() {
            @Override
            public void valueChanged(Variable var) {
                n.fireChangeEvent();
            }
            
        });
        return n;        
    }
    
    @SuppressWarnings("unused")
    public static NumericVariable divide(final Variable firstVariable, double secondValue) {
        // The constant is wrapped in a new NumericVariable, so only changes to firstVariable can
        // move the result.
        return divide(firstVariable, new NumericVariable(secondValue));
    }
    
    @SuppressWarnings("unused")
    public static NumericVariable divide(final Variable firstVariable, final Variable secondVariable) {
        // Each read divides the current sources as doubles, so 10 / 4 reads 2.5, and a zero
        // divisor reads Infinity or NaN instead of throwing. Writes and validation go through the
        // inverse, first = value * second: with second 4, setting 5 writes 20.0 into first, always
        // as a Double. Reads ignore the constructor argument because getValue is overridden.
        final NumericVariable n = (NumericVariable) new NumericVariable(((Number)firstVariable.getValue()).doubleValue()) {
            @Override
            public Object getValue() {
                return ((Number)firstVariable.getValue()).doubleValue() / ((Number)secondVariable.getValue()).doubleValue();
            }
            @Override
            public void setValue(Object value) {
                firstVariable.setValue(((Number)value).doubleValue() * ((Number)secondVariable.getValue()).doubleValue());    
            }
            
            @Override
            public void validate(Object value) {
                firstVariable.validate(((Number)value).doubleValue() * ((Number)secondVariable.getValue()).doubleValue());    
            }
            
        };
        // Change events from either operand are forwarded to n, as in concat.
        secondVariable.addObserver(new VariableObserver() {
            @Override
            public void valueChanged(Variable var) {
                n.fireChangeEvent();
            }
        });
        firstVariable.addObserver(new VariableObserver() {
            @Override
            public void valueChanged(Variable var) {
                n.fireChangeEvent();
            }
            
        });
        return n; 
    }
  
    
    public static NumericVariable multiply(final Variable firstVariable, double secondValue) {
        return multiply(firstVariable, new NumericVariable(secondValue));
    }
  
    @SuppressWarnings("unused")
    public static NumericVariable multiply(final Variable firstVariable, final Variable secondVariable) {
        // Each read gives first * second, so 3 * 4 reads 12.0. A write divides back: with second
        // 4, setting 20 writes 5.0 into first, and a zero second writes Infinity or NaN.
        final NumericVariable n = (NumericVariable) new NumericVariable((double) 0) {
            @Override
            public Object getValue() {
                return ((Number)firstVariable.getValue()).doubleValue() * ((Number)secondVariable.getValue()).doubleValue();
            }
            @Override
            public void setValue(Object value) {
                firstVariable.setValue(((Number)value).doubleValue() / ((Number)secondVariable.getValue()).doubleValue());    
            }
            
            @Override
            public void validate(Object value) {
                firstVariable.validate(((Number)value).doubleValue() / ((Number)secondVariable.getValue()).doubleValue());    
            }
        };
        secondVariable.addObserver(new VariableObserver() {
            @Override
            public void valueChanged(Variable var) {
                n.fireChangeEvent();
            }
            
        });
        firstVariable.addObserver(new VariableObserver() {
            @Override
            public void valueChanged(Variable var) {
                n.fireChangeEvent();
            }
            
        });
        return n; 
    }
    
    @SuppressWarnings("unused")
    public static NumericVariable add(final Variable firstVariable, double secondValue) {
        return add(firstVariable, new NumericVariable(secondValue));
    }
    
    @SuppressWarnings("unused")
    public static NumericVariable add(final Variable firstVariable, final Variable secondVariable) {
        // Each read gives first + second. A write subtracts the second operand: with second 4,
        // setting 10 writes 6.0 into first, and the sum then reads 10.0.
        final NumericVariable n = (NumericVariable) new NumericVariable((double) 0) {
            @Override
            public Object getValue() {
                return ((Number)firstVariable.getValue()).doubleValue() + ((Number)secondVariable.getValue()).doubleValue();
            }
            @Override
            public void setValue(Object value) {
                firstVariable.setValue(((Number)value).doubleValue() - ((Number)secondVariable.getValue()).doubleValue());    
            }
            
            @Override
            public void validate(Object value) {
                firstVariable.validate(((Number)value).doubleValue() - ((Number)secondVariable.getValue()).doubleValue());  
            }
        };
        secondVariable.addObserver(new VariableObserver() {
            @Override
            public void valueChanged(Variable var) {
                n.fireChangeEvent();
            }
            
        });
        firstVariable.addObserver(new VariableObserver() {
            @Override
            public void valueChanged(Variable var) {
                n.fireChangeEvent();
            }
            
        });
        return n; 
    }
       
    @SuppressWarnings("unused")
    public static NumericVariable subtract(final Variable firstVariable, double secondValue) {
        return subtract(firstVariable, new NumericVariable(secondValue));
    }
  
    @SuppressWarnings("unused")
    public static NumericVariable subtract(final Variable firstVariable, final Variable secondVariable) {
        // Each read gives first - second, so 3 - 4 reads -1.0. A write adds the second operand
        // back: with second 4, setting 10 writes 14.0 into first.
        final NumericVariable n = (NumericVariable) new NumericVariable((double)0) {
            @Override
            public Object getValue() {
                return ((Number)firstVariable.getValue()).doubleValue() - ((Number)secondVariable.getValue()).doubleValue();
            }
            @Override
            public void setValue(Object value) {
                firstVariable.setValue(((Number)value).doubleValue() + ((Number)secondVariable.getValue()).doubleValue());    
            }
            
            @Override
            public void validate(Object value) {
                firstVariable.validate(((Number)value).doubleValue() + ((Number)secondVariable.getValue()).doubleValue());
            }
        };
        secondVariable.addObserver(new VariableObserver() {
            @Override
            public void valueChanged(Variable var) {
                n.fireChangeEvent();
            }
            
        });
        firstVariable.addObserver(new VariableObserver() {
            @Override
            public void valueChanged(Variable var) {
                n.fireChangeEvent();
            }
            
        });
        return n; 
    }
    
    public static SplitLayout newSplitLayout(Widget left, Widget right) {
        return m_Factory.createSplitLayout(left, right);        
    }
    public static Layout newLayout() {
        return newLayout(false, null, "");
    }
    public static Layout newTitledLayout(String title) {
        return newLayout(true, title, "");
    }
    public static Layout newScrollLayout() {
        return m_Factory.createScrollLayout();
    }
    public static Layout newLayout(String constraint) {
        return newLayout(false, null, constraint);
    }
    
    public static Layout newLayout(boolean titled) {
        return newLayout(titled, null, "");
    }
    public static Layout newTitledLayout(String title, String constraint) {
        return newLayout(true, title, constraint);
    }
    public static Layout newLayout(boolean titled, String constraint) {
        return newLayout(titled, null, constraint);        
    }
    public static TabbedLayout newTabbedLayout() {
        return m_Factory.createTabbedLayout();
    }
    public static CardLayout newCardLayout() {
        return m_Factory.createCardLayout();
    }
    /**
     * A null constraint counts as empty. Every layout gets the fixed base constraint, and caller
     * text is appended after a comma: "wrap 2" becomes "insets 0,novisualpadding,wrap 2", while ""
     * leaves the base alone. The title goes through translate, including the null passed by the
     * untitled overloads.
     */
    public static Layout newLayout(boolean titled, String title, String constraint) {
        if (constraint == null)
            constraint = "";
        String defaultConstraint = "insets 0,novisualpadding";
        String realConstraint;
        if (constraint.length() > 0)
            realConstraint = defaultConstraint + "," + constraint;
        else
            realConstraint = defaultConstraint;
        return m_Factory.createLayout(titled, translate(title), realConstraint);
    }
    
    public static SourceCodeEditor newSourceCodeEditor(boolean isJava, File file) {
        return m_Factory.createSourceCodeEditor(isJava, file);
    }
    
    /**
     * Text is translated, and the factory receives a null image path.
     */
    public static Button newButton(String text) {
        return m_Factory.createButton(m_ResourceLoader, null, translate(text));
    }
    
    public static Button newButton(String imagePath, String text) {
        return m_Factory.createButton(m_ResourceLoader, imagePath, translate(text));
    }
  
    public static Picture newPicture(String imagePath) {
        return m_Factory.createPicture(m_ResourceLoader, imagePath);
    }
    
    public static OpenGLCanvas newOpenGLView() {
        return m_Factory.createOpenGLView();
    }
    
    public static Canvas newCanvas(Canvas.OnPaintCallback callback) {
        return m_Factory.createCanvas(callback);
    }
    
    /**
     * One recorded change, made by setVariableValue: the variable that was written and the value
     * written to it.
     */
    private static class VariableValue {
        @SuppressWarnings("unused")
        VariableValue(Variable var, Object value) {
            m_Variable = var;
            m_Value = value;
        }
        
        Variable m_Variable;
        Object m_Value;
    }
    
    public static void scheduleInEDT(int startDelay, int delay, Runnable handler) {
        m_Factory.scheduleInEDT(startDelay, delay, handler);        
    }
    
    public static void scheduleInEDT(Runnable handler) {
        m_Factory.scheduleInEDT(handler);        
    }

    public static void beep() {
        m_Factory.beep();
    }
    /**
     * Forwards to the factory's click, which is distinct from the beep above.
     */
    public static void blip() {
        m_Factory.click();
    }
    
    /**
     * The title is passed untranslated, unlike the titles of the message dialogs below.
     */
    public static void showFileDialog(String title, boolean saveOrOpen, FileDialogCallback cb) {
        m_Factory.showFileDialog(title, saveOrOpen, cb);
    }
    
    public static void showConfirmDialog(String  title, String message, String opt1, String opt2, String opt3, DialogCallback dialogCallback) {
        m_Factory.showConfirmDialog(translate(title), translate(message), translate(opt1), translate(opt2), translate(opt3), dialogCallback);
    }
      
    /**
     * In the Variable-message overloads, the message variable is passed on untranslated, while the
     * title and option labels are translated.
     */
    public static void showConfirmDialog(String  title, Variable message, String opt1, String opt2, String opt3, DialogCallback dialogCallback) {
        m_Factory.showConfirmDialog(translate(title), message, translate(opt1), translate(opt2), translate(opt3), dialogCallback);
    }
    
    public static void showErrorDialog(String  title, String message, String opt1, String opt2, String opt3, DialogCallback dialogCallback) {
        m_Factory.showErrorDialog(translate(title), translate(message), translate(opt1), translate(opt2), translate(opt3), dialogCallback);
    }
    
    public static void showErrorDialog(String  title, Variable message, String opt1, String opt2, String opt3, DialogCallback dialogCallback) {
        m_Factory.showErrorDialog(translate(title), message, translate(opt1), translate(opt2), translate(opt3), dialogCallback);
    }
    
    public static void showInformationDialog(String  title, String message, String opt1, String opt2, String opt3, DialogCallback dialogCallback) {
        m_Factory.showInformationDialog(translate(title), translate(message), translate(opt1), translate(opt2), translate(opt3), dialogCallback);
    }
    
    public static void showInformationDialog(String  title, Variable message, String opt1, String opt2, String opt3, DialogCallback dialogCallback) {
        m_Factory.showInformationDialog(translate(title), message, translate(opt1), translate(opt2), translate(opt3), dialogCallback);
    }

    public static void showWarningDialog(String  title, String message, String opt1, String opt2, String opt3, DialogCallback dialogCallback) {
        m_Factory.showWarningDialog(translate(title), translate(message), translate(opt1), translate(opt2), translate(opt3), dialogCallback);
    }
    
    public static void showWarningDialog(String  title, Variable message, String opt1, String opt2, String opt3, DialogCallback dialogCallback) {
        m_Factory.showWarningDialog(translate(title), message, translate(opt1), translate(opt2), translate(opt3), dialogCallback);
    }
    
    public static void closeDialog() {
        m_Factory.closeDialog();
    }

    public static void setTextFieldCallback(TextFieldCallback textFieldCallback) {
        m_Factory.setTextFieldCallback(textFieldCallback);
        
    }
    
}
