package com.briribex.kmpdfkit.annotation;

/**
 * <p>Sound annotation</p>
 *
 * <p>This class used to control the recording of the sound annotation.</p>
 *<p>The sound annotation, in addition to the operations of the parent class, contains the following operations:</p>
 *
 *<ul>
 *<li>isRecorded: Determine whether the sound annotation has been recorded.</li>
 *<li>loadSoundSource: Loads the sound source of the sound annotation.</li>
 *<li>setSoundPath: Sets the sound file of the sound annotation.</li>
 *</ul>
 */
public class KMPDFSoundAnnotation extends KMPDFAnnotation {
    private KMPDFSoundAnnotation(long pointer) {
        super(pointer, KMPDFAnnotation.Type.SOUND);
        // The recorded state is taken from whether a sound source already exists when the wrapper
        // is built.
        isRecorded = super.hasSoundSource();
    }

    /**
     * <p>Is recorded yet?</p>
     * <p>Use sound annotation's start, pause, resume operations to operate the annotation's recording process,
     * and determine if the recording has been completed by this method.</p>
     *
     * @return
     *        <p>true: recording completed.</p>
     *        <p>false: recording not completed.</p>
     *
     * @see KMPDFAnnotation#startRecordingSound()
     * @see KMPDFAnnotation#pauseRecordingSound()
     * @see KMPDFAnnotation#resumeRecordingSound()
     * @see KMPDFAnnotation#stopRecordingSound()
     */
    public boolean isRecorded() {
        // This returns the cached flag. It is set at construction or by a successful setSoundPath,
        // and nothing here ever resets it to false.
        return isRecorded;
    }

    /**
     * <p>
     *     Load the sound source of the sound annotation.
     * </p>
     * @param file
     * @param excepType
     * @return result of the parent implementation
     */
    @Override
    public String loadSoundSource(String file, String excepType) {
        return super.loadSoundSource(file, excepType);
    }

    /**
     * Sets the sound file of the sound annotation.
     * @param file
     * @return result
     *        <p>true: success</p>
     *        <p>false: failure</p>
     */
    @Override
    public boolean setSoundPath(String file) {
        boolean result = super.setSoundPath(file);
        // A successfully assigned sound file counts as recorded, with no check of its content.
        if (result)
            isRecorded = true;
        return result;
    }

    private boolean isRecorded;
}
