/*
 * Text field that keeps a numeric property in step with its text: edits are refused unless the
 * resulting text parses, losing focus commits the parsed text into the property, and any change of
 * the property rewrites the text. The constructor picks a long-backed or double-backed NumberValue
 * from the requested class, and each value holds its owner field so its invalidated hook can write
 * the text back.
 */
package com.dradara.desktop.controls;

import java.math.BigInteger;

import javafx.beans.binding.NumberExpression;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.scene.control.IndexRange;
import javafx.scene.control.TextField;

/*
 * Text field that only accepts edits which parse as a number;
 * integral types are held as long, all others as double.
 */
public class NumberField extends TextField  {
	
	/**
	 * BigInteger is held as a long too, so digits beyond the long range fail to parse and are
	 * refused as edits.
	 */
	public NumberField(Class<? extends Number> klass) {
		if (klass == byte.class || klass == Byte.class || 
			klass == short.class || klass == Short.class || 
			klass == int.class || klass == Integer.class || 
			klass == long.class || klass == Long.class || 
			klass == BigInteger.class)
		{
			this.number = new LongValue2(this);
		} else {
			this.number = new DoubleValue2(this);
		}
		
		focusedProperty().addListener((observable, oldValue, newValue) -> {
			if (!newValue) {
				// Blank text parses to zero, so clearing the field and leaving it sets the value
				// to 0; the text is rewritten only when that changes the value.
				number.setValue(number.parse(getText()));
			}
		});
	}
	
	private final NumberValue<? extends Number> number;
	public final NumberValue numberProperty() {
		return number;
	}
	
	@Override
	public void replaceText(int start, int end, String text) {
        if (isValidEdit(start, end, text)) {
            super.replaceText(start, end, text);
        }
    }

    @Override
    public void replaceSelection(String text) {
    	IndexRange range = getSelection();
        if (isValidEdit(range.getStart(), range.getEnd(), text)) {
            super.replaceSelection(text);
        }
    }
    
    public void setValue(Number value) {
    	number.setValue(value);
    }

    private Boolean isValidEdit(int start, int end, String text) {
    	try {
	    	// Builds the text as it would be after the edit; for example, text "12" with start 1,
	    	// end 1 and inserted "a" gives "1a2", which fails to parse and is refused.
	    	String modified = getText().substring(0, start) + text + getText().substring(end);
	        // An empty result is let through so the user can clear the field.
	        if (modified.isEmpty()) return Boolean.TRUE;	         
	        this.number.parse(modified);
	        
	        return Boolean.TRUE;
        } catch (Throwable ex) {
        	return Boolean.FALSE;
        }
    }
    
    public static interface NumberValue<T extends Number> extends NumberExpression {
    	void setValue(Number value);
    	T parse(String value);
    }
    
    final static class DoubleValue2 extends SimpleDoubleProperty implements NumberValue<Double> {
    	private NumberField owner;

        public DoubleValue2(NumberField owner) {
        	super(owner, "value", 0.0);
        	this.owner = owner;
        }

        @Override
        protected final void invalidated() {
	    	// Runs on every change of the value, so setValue from code and focus-loss commits both
	    	// reformat the text; an entry of "1e3" becomes "1000.0".
	    	owner.setText(Double.toString(get()));
        }
        
        private static Double parseDouble(String value) {
        	if (value == null || value.trim().isEmpty()) {
                return 0.0;
            }            
            String trimmedValue = value.trim();
            // Double.valueOf accepts trailing type suffixes such as "2.5f", so they are rejected
            // here to keep only plain numbers.
            if (trimmedValue.endsWith("f") || trimmedValue.endsWith("d") 
            		|| trimmedValue.endsWith("F") || trimmedValue.endsWith("D")) 
            {
                throw new NumberFormatException("There should be no alpha symbols");
            }            
            return Double.valueOf(trimmedValue);
        }

		@Override
		public final Double parse(String value) {
			return parseDouble(value);
		}
    }
    
    final static class LongValue2 extends SimpleLongProperty implements NumberValue<Long> {
    	private NumberField owner;

    	public LongValue2(NumberField owner) {
        	super(owner, "value", 0);
        	this.owner = owner;
        }

        @Override
        protected final void invalidated() {
	    	owner.setText(Long.toString(get()));
        }
        
        private static Long parseLong(String value) {
        	if (value == null || value.trim().isEmpty()) {
                return 0L;
            }            
            // Only plain integers parse; "1.5" or digits beyond the long range throw
            // NumberFormatException.
            return Long.valueOf(value.trim());
        }

		@Override
		public final Long parse(String value) {
			return parseLong(value);
		}
    }

}
