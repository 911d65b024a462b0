package sn.ladoum.bergerie.entity.enums;

/**
 * Cycle de vie d'une saillie.
 */
public enum StatutSaillie {
    /**
     * Reordering these constants changes ordinal() and compareTo() results for every state.
     */
    EN_GESTATION,
    TERMINEE,
    ECHEC
}
