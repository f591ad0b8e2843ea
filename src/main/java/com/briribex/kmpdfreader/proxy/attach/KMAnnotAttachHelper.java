/*
 * Routes annotation and form-widget editing to one helper per annotation kind, and is itself an
 * IAnnotAttachHelper. The constructor asks the reader view's registry for a helper class for each
 * of thirteen annotation kinds and four widget kinds. It creates an instance only for kinds that
 * have a registered class. onInit stores the reader and page views and initialises every helper
 * that was created. setKMPDFPage, onTouchEvent and onDraw each read the reader view's currently
 * focused annotation type at call time, and the form type as well for WIDGET, then forward to the
 * single matching helper. Because the reader view field is set only in onInit, those three methods
 * do nothing until onInit has run.
 */
package com.briribex.kmpdfreader.proxy.attach;

import android.graphics.Canvas;
import android.view.MotionEvent;

import com.briribex.kmpdfkit.annotation.KMPDFCircleAnnotation;
import com.briribex.kmpdfkit.annotation.KMPDFFreetextAnnotation;
import com.briribex.kmpdfkit.annotation.KMPDFHighlightAnnotation;
import com.briribex.kmpdfkit.annotation.KMPDFInkAnnotation;
import com.briribex.kmpdfkit.annotation.KMPDFLineAnnotation;
import com.briribex.kmpdfkit.annotation.KMPDFLinkAnnotation;
import com.briribex.kmpdfkit.annotation.KMPDFSoundAnnotation;
import com.briribex.kmpdfkit.annotation.KMPDFSquareAnnotation;
import com.briribex.kmpdfkit.annotation.KMPDFSquigglyAnnotation;
import com.briribex.kmpdfkit.annotation.KMPDFStampAnnotation;
import com.briribex.kmpdfkit.annotation.KMPDFStrikeoutAnnotation;
import com.briribex.kmpdfkit.annotation.KMPDFTextAnnotation;
import com.briribex.kmpdfkit.annotation.KMPDFUnderlineAnnotation;
import com.briribex.kmpdfkit.annotation.form.KMPDFCheckboxWidget;
import com.briribex.kmpdfkit.annotation.form.KMPDFRadiobuttonWidget;
import com.briribex.kmpdfkit.annotation.form.KMPDFSignatureWidget;
import com.briribex.kmpdfkit.annotation.form.KMPDFTextWidget;
import com.briribex.kmpdfkit.page.KMPDFPage;
import com.briribex.kmpdfreader.proxy.KMAnnotImplRegistry;
import com.briribex.kmpdfreader.reader.KMPDFPageView;
import com.briribex.kmpdfreader.reader.KMPDFReaderView;
import com.briribex.kmpdfreader.reader.ReaderView;

/**
 * Implements the same interface as the helpers it holds, so one instance of this class can be used
 * wherever a single attach helper is expected, while it fans calls out by focus.
 */
public class KMAnnotAttachHelper implements IAnnotAttachHelper {

    /**
     * Assigned only in onInit, never in the constructor, whose parameter of the same name is a
     * local. While it is null, setKMPDFPage, onTouchEvent and onDraw return at once, and
     * onTouchEvent reports false.
     */
    private KMPDFReaderView readerView;
    /**
     * Kept from onInit alongside the reader view. The helpers receive their own copy of it through
     * their onInit call.
     */
    private KMPDFPageView pageView;
    /**
     * The most recent page given to setKMPDFPage. It is written before the focused-type switch, so
     * it changes even when no helper matches the current focus.
     */
    private KMPDFPage kmpdfPage;

    /**
     * One slot per annotation or widget kind. A slot stays null when the registry has no class for
     * that kind or when creation stopped early. Every dispatch site checks for null, so a missing
     * helper simply means that kind gets no attach behaviour.
     */
    private IAnnotAttachHelper squareAnnotAttachHelper;
    private IAnnotAttachHelper circleAnnotAttachHelper;
    private IAnnotAttachHelper lineAnnotAttachHelper;
    private IAnnotAttachHelper freetextAnnotAttachHelper;
    private IAnnotAttachHelper highlightAnnotAttachHelper;
    private IAnnotAttachHelper underlineAnnotAttachHelper;
    private IAnnotAttachHelper strikeoutAnnotAttachHelper;
    private IAnnotAttachHelper squigglyAnnotAttachHelper;
    private IAnnotAttachHelper inkAnnotAttachHelper;
    private IAnnotAttachHelper stampAnnotAttachHelper;
    private IAnnotAttachHelper linkAnnotAttachHelper;
    private IAnnotAttachHelper textAnnotAttachHelper;
    private IAnnotAttachHelper soundAnnotAttachHelper;
    /**
     * The four widget slots are chosen by the focused form type, not by the focused annotation
     * type alone. All four are reached only through the WIDGET branch of each switch.
     */
    private IAnnotAttachHelper checkboxWidgetAttachHelper;
    private IAnnotAttachHelper radiobuttonWidgetAttachHelper;
    private IAnnotAttachHelper textfieldWidgetAttachHelper;
    private IAnnotAttachHelper signatureWidgetAttachHelper;

    /**
     * Builds the helpers eagerly, once per instance, so later dispatch is just a null check and a
     * call. Nothing here touches the views; that waits for onInit.
     */
    public KMAnnotAttachHelper(ReaderView readerView) {
        // The argument must really be a KMPDFReaderView, because the cast throws otherwise. Only
        // the registry is taken from it here, and the view itself is not stored.
        KMAnnotImplRegistry registry = ((KMPDFReaderView) readerView).getAnnotImplRegistry();

        // One try block wraps every lookup. If any newInstance call throws IllegalAccessException
        // or InstantiationException, the stack trace is printed and every lookup after it is
        // skipped. For example, a failure on the line helper leaves freetext through signature
        // null, even if the registry has classes for them.
        try {
            // The registry is keyed by the annotation class and returns a Class or null. A
            // returned class needs an accessible no-argument constructor for newInstance, and it
            // must implement IAnnotAttachHelper or the cast fails.
            Class annotAttachHelper = registry.getAnnotAttachHelper(KMPDFSquareAnnotation.class);
            if (null != annotAttachHelper) {
                squareAnnotAttachHelper = (IAnnotAttachHelper)annotAttachHelper.newInstance();
            }

            annotAttachHelper = registry.getAnnotAttachHelper(KMPDFCircleAnnotation.class);
            if (null != annotAttachHelper) {
                circleAnnotAttachHelper = (IAnnotAttachHelper)annotAttachHelper.newInstance();
            }

            annotAttachHelper = registry.getAnnotAttachHelper(KMPDFLineAnnotation.class);
            if (null != annotAttachHelper) {
                lineAnnotAttachHelper = (IAnnotAttachHelper)annotAttachHelper.newInstance();
            }

            annotAttachHelper = registry.getAnnotAttachHelper(KMPDFFreetextAnnotation.class);
            if (null != annotAttachHelper) {
                freetextAnnotAttachHelper = (IAnnotAttachHelper)annotAttachHelper.newInstance();
            }

            annotAttachHelper = registry.getAnnotAttachHelper(KMPDFHighlightAnnotation.class);
            if (null != annotAttachHelper) {
                highlightAnnotAttachHelper = (IAnnotAttachHelper)annotAttachHelper.newInstance();
            }

            annotAttachHelper = registry.getAnnotAttachHelper(KMPDFUnderlineAnnotation.class);
            if (null != annotAttachHelper) {
                underlineAnnotAttachHelper = (IAnnotAttachHelper)annotAttachHelper.newInstance();
            }

            annotAttachHelper = registry.getAnnotAttachHelper(KMPDFStrikeoutAnnotation.class);
            if (null != annotAttachHelper) {
                strikeoutAnnotAttachHelper = (IAnnotAttachHelper)annotAttachHelper.newInstance();
            }

            annotAttachHelper = registry.getAnnotAttachHelper(KMPDFSquigglyAnnotation.class);
            if (null != annotAttachHelper) {
                squigglyAnnotAttachHelper = (IAnnotAttachHelper)annotAttachHelper.newInstance();
            }

            annotAttachHelper = registry.getAnnotAttachHelper(KMPDFInkAnnotation.class);
            if (null != annotAttachHelper) {
                inkAnnotAttachHelper = (IAnnotAttachHelper)annotAttachHelper.newInstance();
            }

            annotAttachHelper = registry.getAnnotAttachHelper(KMPDFStampAnnotation.class);
            if (null != annotAttachHelper) {
                stampAnnotAttachHelper = (IAnnotAttachHelper)annotAttachHelper.newInstance();
            }

            annotAttachHelper = registry.getAnnotAttachHelper(KMPDFLinkAnnotation.class);
            if (null != annotAttachHelper) {
                linkAnnotAttachHelper = (IAnnotAttachHelper)annotAttachHelper.newInstance();
            }

            annotAttachHelper = registry.getAnnotAttachHelper(KMPDFTextAnnotation.class);
            if (null != annotAttachHelper) {
                textAnnotAttachHelper = (IAnnotAttachHelper)annotAttachHelper.newInstance();
            }

            annotAttachHelper = registry.getAnnotAttachHelper(KMPDFSoundAnnotation.class);
            if (null != annotAttachHelper) {
                soundAnnotAttachHelper = (IAnnotAttachHelper)annotAttachHelper.newInstance();
            }

            // Widget helpers are looked up by their widget classes in the same registry and follow
            // the same null-means-absent rule as the annotation helpers.
            annotAttachHelper = registry.getAnnotAttachHelper(KMPDFCheckboxWidget.class);
            if (null != annotAttachHelper) {
                checkboxWidgetAttachHelper = (IAnnotAttachHelper)annotAttachHelper.newInstance();
            }
            annotAttachHelper = registry.getAnnotAttachHelper(KMPDFRadiobuttonWidget.class);
            if (null != annotAttachHelper) {
                radiobuttonWidgetAttachHelper = (IAnnotAttachHelper)annotAttachHelper.newInstance();
            }
            annotAttachHelper = registry.getAnnotAttachHelper(KMPDFTextWidget.class);
            if (null != annotAttachHelper) {
                textfieldWidgetAttachHelper = (IAnnotAttachHelper)annotAttachHelper.newInstance();
            }
            annotAttachHelper = registry.getAnnotAttachHelper(KMPDFSignatureWidget.class);
            if (null != annotAttachHelper) {
                signatureWidgetAttachHelper = (IAnnotAttachHelper)annotAttachHelper.newInstance();
            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onInit(KMPDFReaderView kmpdfReaderView, KMPDFPageView kmpdfPageView) {
        // The views are stored before any helper is initialised, so the guards in the other
        // methods pass from now on. Calling onInit again replaces the views and re-initialises the
        // helpers with the new ones.
        this.readerView = kmpdfReaderView;
        this.pageView = kmpdfPageView;

        // Every created helper is initialised here, not only the focused one. Later focus changes
        // can therefore switch helpers without another onInit call.
        if (null != squareAnnotAttachHelper) {
            squareAnnotAttachHelper.onInit(kmpdfReaderView, kmpdfPageView);
        }
        if (null != circleAnnotAttachHelper) {
            circleAnnotAttachHelper.onInit(kmpdfReaderView, kmpdfPageView);
        }
        if (null != lineAnnotAttachHelper) {
            lineAnnotAttachHelper.onInit(kmpdfReaderView, kmpdfPageView);
        }
        if (null != freetextAnnotAttachHelper) {
            freetextAnnotAttachHelper.onInit(kmpdfReaderView, kmpdfPageView);
        }
        if (null != highlightAnnotAttachHelper) {
            highlightAnnotAttachHelper.onInit(kmpdfReaderView, kmpdfPageView);
        }
        if (null != underlineAnnotAttachHelper) {
            underlineAnnotAttachHelper.onInit(kmpdfReaderView, kmpdfPageView);
        }
        if (null != strikeoutAnnotAttachHelper) {
            strikeoutAnnotAttachHelper.onInit(kmpdfReaderView, kmpdfPageView);
        }
        if (null != squigglyAnnotAttachHelper) {
            squigglyAnnotAttachHelper.onInit(kmpdfReaderView, kmpdfPageView);
        }
        if (null != inkAnnotAttachHelper) {
            inkAnnotAttachHelper.onInit(kmpdfReaderView, kmpdfPageView);
        }
        if (null != stampAnnotAttachHelper) {
            stampAnnotAttachHelper.onInit(kmpdfReaderView, kmpdfPageView);
        }
        if (null != linkAnnotAttachHelper) {
            linkAnnotAttachHelper.onInit(kmpdfReaderView, kmpdfPageView);
        }
        if (null != textAnnotAttachHelper) {
            textAnnotAttachHelper.onInit(kmpdfReaderView, kmpdfPageView);
        }
        if (null != soundAnnotAttachHelper) {
            soundAnnotAttachHelper.onInit(kmpdfReaderView, kmpdfPageView);
        }
        if (null != checkboxWidgetAttachHelper) {
            checkboxWidgetAttachHelper.onInit(kmpdfReaderView, kmpdfPageView);
        }
        if (null != radiobuttonWidgetAttachHelper) {
            radiobuttonWidgetAttachHelper.onInit(kmpdfReaderView, kmpdfPageView);
        }
        if (null != textfieldWidgetAttachHelper) {
            textfieldWidgetAttachHelper.onInit(kmpdfReaderView, kmpdfPageView);
        }
        if (null != signatureWidgetAttachHelper) {
            signatureWidgetAttachHelper.onInit(kmpdfReaderView, kmpdfPageView);
        }
    }

    @Override
    public void setKMPDFPage(KMPDFPage kmpdfPage) {
        // Before onInit there is no reader view to ask for the focus, so the page is not even
        // recorded.
        if (null == readerView) {
            return;
        }

        this.kmpdfPage = kmpdfPage;
        // Only the helper for the type focused right now receives the page. For example, with INK
        // focused, only the ink helper gets it and the square helper keeps whatever page it had
        // before. If focus later moves to another kind, that helper does not have this page until
        // setKMPDFPage is called again.
        switch (readerView.getCurrentFocusedType()) {
            case SQUARE:
                if (null != squareAnnotAttachHelper) {
                    squareAnnotAttachHelper.setKMPDFPage(kmpdfPage);
                }
                break;
            case CIRCLE:
                if (null != circleAnnotAttachHelper) {
                    circleAnnotAttachHelper.setKMPDFPage(kmpdfPage);
                }
                break;
            case LINE:
                if (null != lineAnnotAttachHelper) {
                    lineAnnotAttachHelper.setKMPDFPage(kmpdfPage);
                }
                break;
            case FREETEXT:
                if (null != freetextAnnotAttachHelper) {
                    freetextAnnotAttachHelper.setKMPDFPage(kmpdfPage);
                }
                break;
            case HIGHLIGHT:
                if (null != highlightAnnotAttachHelper) {
                    highlightAnnotAttachHelper.setKMPDFPage(kmpdfPage);
                }
                break;
            case UNDERLINE:
                if (null != underlineAnnotAttachHelper) {
                    underlineAnnotAttachHelper.setKMPDFPage(kmpdfPage);
                }
                break;
            case STRIKEOUT:
                if (null != strikeoutAnnotAttachHelper) {
                    strikeoutAnnotAttachHelper.setKMPDFPage(kmpdfPage);
                }
                break;
            case SQUIGGLY:
                if (null != squigglyAnnotAttachHelper) {
                    squigglyAnnotAttachHelper.setKMPDFPage(kmpdfPage);
                }
                break;
            case INK:
                if (null != inkAnnotAttachHelper) {
                    inkAnnotAttachHelper.setKMPDFPage(kmpdfPage);
                }
                break;
            case STAMP:
                if (null != stampAnnotAttachHelper) {
                    stampAnnotAttachHelper.setKMPDFPage(kmpdfPage);
                }
                break;
            case LINK:
                if (null != linkAnnotAttachHelper) {
                    linkAnnotAttachHelper.setKMPDFPage(kmpdfPage);
                }
                break;
            case TEXT:
                if (null != textAnnotAttachHelper) {
                    textAnnotAttachHelper.setKMPDFPage(kmpdfPage);
                }
                break;
            case SOUND:
                if (null != soundAnnotAttachHelper) {
                    soundAnnotAttachHelper.setKMPDFPage(kmpdfPage);
                }
                break;
            // WIDGET is split a second time by the focused form type. Checkbox, text field, radio
            // button and signature fields each have a slot, and any other form type receives
            // nothing.
            case WIDGET:
                switch (readerView.getCurrentFocusedFormType()) {
                    case PSO_Widget_CheckBox:
                        if (null != checkboxWidgetAttachHelper) {
                            checkboxWidgetAttachHelper.setKMPDFPage(kmpdfPage);
                        }
                        break;
                    case PSO_Widget_TextField:
                        if (null != textfieldWidgetAttachHelper) {
                            textfieldWidgetAttachHelper.setKMPDFPage(kmpdfPage);
                        }
                        break;
                    case PSO_Widget_RadioButton:
                        if (null != radiobuttonWidgetAttachHelper) {
                            radiobuttonWidgetAttachHelper.setKMPDFPage(kmpdfPage);
                        }
                        break;
                    case PSO_Widget_SignatureFields:
                        if (null != signatureWidgetAttachHelper) {
                            signatureWidgetAttachHelper.setKMPDFPage(kmpdfPage);
                        }
                        break;
                    default:
                        break;
                }
                break;
            // Focused types outside the listed cases reach no helper, although the page field
            // above has already been updated.
            default:
                break;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false before onInit reports the event as not consumed, leaving it to whatever
        // the caller does with unconsumed touches.
        if (null == readerView) {
            return false;
        }

        // At most one helper runs per event, so the OR into a false start simply equals that
        // helper's return. For example, with SQUARE focused and the square helper returning true,
        // the result is true. If that slot is null, the result stays false.
        boolean result = false;
        switch (readerView.getCurrentFocusedType()) {
            case SQUARE:
                if (null != squareAnnotAttachHelper) {
                    result |= squareAnnotAttachHelper.onTouchEvent(event);
                }
                break;
            case CIRCLE:
                if (null != circleAnnotAttachHelper) {
                    result |= circleAnnotAttachHelper.onTouchEvent(event);
                }
                break;
            case LINE:
                if (null != lineAnnotAttachHelper) {
                    result |= lineAnnotAttachHelper.onTouchEvent(event);
                }
                break;
            case FREETEXT:
                if (null != freetextAnnotAttachHelper) {
                    result |= freetextAnnotAttachHelper.onTouchEvent(event);
                }
                break;
            case HIGHLIGHT:
                if (null != highlightAnnotAttachHelper) {
                    result |= highlightAnnotAttachHelper.onTouchEvent(event);
                }
                break;
            case UNDERLINE:
                if (null != underlineAnnotAttachHelper) {
                    result |= underlineAnnotAttachHelper.onTouchEvent(event);
                }
                break;
            case STRIKEOUT:
                if (null != strikeoutAnnotAttachHelper) {
                    result |= strikeoutAnnotAttachHelper.onTouchEvent(event);
                }
                break;
            case SQUIGGLY:
                if (null != squigglyAnnotAttachHelper) {
                    result |= squigglyAnnotAttachHelper.onTouchEvent(event);
                }
                break;
            case INK:
                if (null != inkAnnotAttachHelper) {
                    result |= inkAnnotAttachHelper.onTouchEvent(event);
                }
                break;
            case STAMP:
                if (null != stampAnnotAttachHelper) {
                    result |= stampAnnotAttachHelper.onTouchEvent(event);
                }
                break;
            case LINK:
                if (null != linkAnnotAttachHelper) {
                    result |= linkAnnotAttachHelper.onTouchEvent(event);
                }
                break;
            case TEXT:
                if (null != textAnnotAttachHelper) {
                    result |= textAnnotAttachHelper.onTouchEvent(event);
                }
                break;
            case SOUND:
                if (null != soundAnnotAttachHelper) {
                    result |= soundAnnotAttachHelper.onTouchEvent(event);
                }
                break;
            // Each widget helper's return value is passed through in the same way as an annotation
            // helper's, except for the text field case below.
            case WIDGET:
                switch (readerView.getCurrentFocusedFormType()) {
                    case PSO_Widget_CheckBox:
                        if (null != checkboxWidgetAttachHelper) {
                            result |= checkboxWidgetAttachHelper.onTouchEvent(event);
                        }
                        break;
                    case PSO_Widget_TextField:
                        // Text field touches are forwarded but never reported as consumed.
                        if (null != textfieldWidgetAttachHelper) {
                            textfieldWidgetAttachHelper.onTouchEvent(event);
                        }
                        break;
                    case PSO_Widget_RadioButton:
                        if (null != radiobuttonWidgetAttachHelper) {
                            result |= radiobuttonWidgetAttachHelper.onTouchEvent(event);
                        }
                        break;
                    case PSO_Widget_SignatureFields:
                        if (null != signatureWidgetAttachHelper) {
                            result |= signatureWidgetAttachHelper.onTouchEvent(event);
                        }
                        break;
                    default:
                        break;
                }
                break;
            // When no annotation kind this class knows is focused, the event is left unconsumed.
            default:
                break;
        }

        // The value is false whenever no helper ran, including the text field case, where the
        // helper still sees the event.
        return result;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Without a reader view there is no focus to choose a helper by, so nothing is drawn.
        if (null == readerView) {
            return;
        }

        // Only the focused kind's helper draws onto the canvas on each call. Helpers for other
        // kinds draw nothing until their kind gains focus, even though all of them were
        // initialised.
        switch (readerView.getCurrentFocusedType()) {
            case SQUARE:
                if (null != squareAnnotAttachHelper) {
                    squareAnnotAttachHelper.onDraw(canvas);
                }
                break;
            case CIRCLE:
                if (null != circleAnnotAttachHelper) {
                    circleAnnotAttachHelper.onDraw(canvas);
                }
                break;
            case LINE:
                if (null != lineAnnotAttachHelper) {
                    lineAnnotAttachHelper.onDraw(canvas);
                }
                break;
            case FREETEXT:
                if (null != freetextAnnotAttachHelper) {
                    freetextAnnotAttachHelper.onDraw(canvas);
                }
                break;
            case HIGHLIGHT:
                if (null != highlightAnnotAttachHelper) {
                    highlightAnnotAttachHelper.onDraw(canvas);
                }
                break;
            case UNDERLINE:
                if (null != underlineAnnotAttachHelper) {
                    underlineAnnotAttachHelper.onDraw(canvas);
                }
                break;
            case STRIKEOUT:
                if (null != strikeoutAnnotAttachHelper) {
                    strikeoutAnnotAttachHelper.onDraw(canvas);
                }
                break;
            case SQUIGGLY:
                if (null != squigglyAnnotAttachHelper) {
                    squigglyAnnotAttachHelper.onDraw(canvas);
                }
                break;
            case INK:
                if (null != inkAnnotAttachHelper) {
                    inkAnnotAttachHelper.onDraw(canvas);
                }
                break;
            case STAMP:
                if (null != stampAnnotAttachHelper) {
                    stampAnnotAttachHelper.onDraw(canvas);
                }
                break;
            case LINK:
                if (null != linkAnnotAttachHelper) {
                    linkAnnotAttachHelper.onDraw(canvas);
                }
                break;
            case TEXT:
                if (null != textAnnotAttachHelper) {
                    textAnnotAttachHelper.onDraw(canvas);
                }
                break;
            case SOUND:
                if (null != soundAnnotAttachHelper) {
                    soundAnnotAttachHelper.onDraw(canvas);
                }
                break;
            // The form type is re-read on every draw, so the drawing follows the current widget
            // focus, just as touch dispatch does.
            case WIDGET:
                switch (readerView.getCurrentFocusedFormType()) {
                    case PSO_Widget_CheckBox:
                        if (null != checkboxWidgetAttachHelper) {
                            checkboxWidgetAttachHelper.onDraw(canvas);
                        }
                        break;
                    case PSO_Widget_TextField:
                        if (null != textfieldWidgetAttachHelper) {
                            textfieldWidgetAttachHelper.onDraw(canvas);
                        }
                        break;
                    case PSO_Widget_RadioButton:
                        if (null != radiobuttonWidgetAttachHelper) {
                            radiobuttonWidgetAttachHelper.onDraw(canvas);
                        }
                        break;
                    case PSO_Widget_SignatureFields:
                        if (null != signatureWidgetAttachHelper) {
                            signatureWidgetAttachHelper.onDraw(canvas);
                        }
                        break;
                    default:
                        break;
                }
                break;
            // Unmatched focus types leave the canvas untouched.
            default:
                break;
        }
    }
}
