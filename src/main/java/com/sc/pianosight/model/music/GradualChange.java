package com.sc.pianosight.model.music;

/**
 * The hairpin mark of a note stop: where a crescendo or diminuendo starts or ends.
 */
public enum GradualChange {
    GRADUAL_CHANGE_NONE,
    CRESCENDO_START,
    CRESCENDO_END,
    DIMINUENDO_START,
    DIMINUENDO_END
}
