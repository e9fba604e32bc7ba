/*
 * Wraps one Android EditText so native code can drive it by id from any thread. The constructor
 * builds and configures the widget on the UI thread and blocks until that is done. Each setter and
 * forceActiveFocus posts its work to the UI thread and returns at once, skipping the work while
 * m_editText is null. getScreenshot also runs on the UI thread but waits up to a second for the
 * result. Every text change is reported back through the native onFieldTextChange callback, tagged
 * with m_id.
 */
package com.bralevo.qtshare;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.bralevo.PokerLog;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QtAndroidEditTextController {

    /**
     * Assigned on the UI thread inside the constructor's runnable; the UI runnables check it for
     * null before touching the widget.
     */
    private EditText m_editText = null;
    /**
     * Passed unchanged to the native callbacks so the native side can tell which field fired.
     */
    private final long m_id;
    private final Activity m_activity;
    private final long BLOCKING_TIMEOUT = 250;

    public QtAndroidEditTextController(Activity activity, long id) {
        m_activity = activity;
        m_id = id;

        // Starts with zero permits, so acquire below blocks until the UI runnable has built
        // m_editText and released.
        final Semaphore sem = new Semaphore(0);

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_editText = new EditText(m_activity);
                m_editText.setBackgroundColor(Color.TRANSPARENT);
                m_editText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                m_editText.setSingleLine(true);
                m_editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
                m_editText.setIncludeFontPadding(false);
                m_editText.setPadding(0, 0, 0, 0);
                m_editText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void afterTextChanged(Editable editable) {
                        //null impl
                    }

                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                        //null impl
                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                        // Sends the whole current text rather than the changed range, and fires
                        // for programmatic changes such as setFieldText as well as typing.
                        onFieldTextChange(m_id, m_editText.getText().toString());
                    }
                });

                sem.release();
            }
        });

        try {
            // No timeout here, so the constructor returns only after the UI thread has run the
            // setup runnable.
            sem.acquire();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setTextFontSize(final int iFontSize) {
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (m_editText != null) {
                    // The size is taken as density-independent pixels, not scaled pixels.
                    m_editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, iFontSize);
                }
            }
        });
    }
    
    public void setEnabled(final boolean bEnabled) {
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (m_editText != null) {
                    m_editText.setEnabled(bEnabled);
                }
            }
        });
    }

	public void setHideCharacters(final boolean bHideCharacters) {
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (m_editText != null) {
                    // Passing null as the transformation method switches back to showing
                    // characters as typed.
                    m_editText.setTransformationMethod(bHideCharacters ? new PasswordTransformationMethod() : null);
                    // The caret is placed after the last character, with an empty selection, once
                    // the display mode changes.
                    int posToEndInputField = m_editText.getText().length();
                    m_editText.setSelection(posToEndInputField, posToEndInputField);
                }
            }
        });
	}
	
	public void setPlaceholderText(final String sPlaceholderText) {
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (m_editText != null) {
                    m_editText.setHint(sPlaceholderText);
                }
            }
        });
	}
	
	public void setTextColor(final String  sTextColor) {
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (m_editText != null) {
                    // Accepts strings such as "#RRGGBB" or "#AARRGGBB"; an unparsable string makes
                    // parseColor throw IllegalArgumentException inside this UI runnable.
                    m_editText.setTextColor(Color.parseColor(sTextColor));
                }
            }
        });
	}

    public void setFieldText(final String sFieldText) {
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (m_editText != null) {
                    m_editText.setText(sFieldText);
                }
            }
        });
    }
	
	public void setInputValidatorRegex(final String  sInputValidator) {
		PokerLog.i("===== Android EditText input", "validator1");
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
				PokerLog.i("===== Android EditText input", "validator2");
                // An empty validator leaves the current filters in place.
                if (m_editText != null && !sInputValidator.isEmpty()) {
					PokerLog.i("===== Android EditText input", "validator3");
					
					InputFilter filter = new InputFilter() {
        				@Override
        				public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            				// Each inserted character is matched alone against the whole pattern;
            				// with "[0-9]", typing "7" passes, while pasting "12a" fails on 'a'.
            				for (int i = start; i < end; i++) {
                				String checkMe = String.valueOf(source.charAt(i));
                				Pattern pattern = Pattern.compile(sInputValidator);
                				Matcher matcher = pattern.matcher(checkMe);
                				if (!matcher.matches()) {
									// Returning an empty string discards the entire inserted
									// range, not just the failing character.
									return "";
								}
							}
                			// Returning null tells the framework to keep the inserted text
                			// unchanged.
                			return null;
        				}
    				};
    				// Replaces any filters set before, so repeated calls do not stack validators.
    				m_editText.setFilters(new InputFilter[] { filter });
                }
            }
        });
	}

    /**
     * Renders the widget into a new ARGB_8888 bitmap of its current size on the UI thread and
     * hands it back to the calling thread.
     */
    public Bitmap getScreenshot() {
        final Bitmap[] result = new Bitmap[1];
        final Semaphore sem = new Semaphore(0);
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (m_editText != null) {
					PokerLog.i("===== Android EditText ", "width: " + m_editText.getWidth());
					PokerLog.i("===== Android EditText ", "height: " + m_editText.getHeight());
					// A zero width or height yields no bitmap, but the semaphore is still
					// released, so the caller gets null at once.
					if (m_editText.getWidth() > 0 && m_editText.getHeight() > 0) {
                    	Bitmap bitmap = Bitmap.createBitmap(
							m_editText.getWidth(),
                                                	m_editText.getHeight(),
                                                	Bitmap.Config.ARGB_8888);

                    	Canvas canvas = new Canvas(bitmap);

                    	m_editText.draw(canvas);

                    	result[0] = bitmap;
					}
					sem.release();
					PokerLog.i("===== Android EditText screenshot: ", "released");
                }
            }
        });

        try {
            // Waits at most 1000 ms and ignores whether a permit arrived; if m_editText is null
            // the runnable never releases, so the caller waits the full second and receives null.
            sem.tryAcquire(1000, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result[0];
    }

    /**
     * Returns the field directly, without switching to the UI thread.
     */
    public EditText getEditText() {
        return m_editText;
    }

    public void forceActiveFocus() {
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (m_editText != null) {
						PokerLog.i("===== Android EditText", "request focus");
                        // The synthetic tap is sent only when the widget actually accepted focus.
                        if (m_editText.requestFocus()) {
                        	PokerLog.i("===== Android EditText", "simulate touch event");
                            // A down event followed by an up event at (width, height), the
                            // bottom-right corner of the view, forms a single tap.
                            m_editText.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, m_editText.getWidth(), m_editText.getHeight(), 0));
                            m_editText.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, m_editText.getWidth(), m_editText.getHeight(), 0));
                        }
                    }
                }
                catch(Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
	
	/**
	 * Implemented in native code; called for every text change with the field's id.
	 */
	private native void onFieldTextChange(long nFieldId, String sCurrentText);
	private native void onLayoutChangeRequest(long nFieldId);
}
