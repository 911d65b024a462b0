package sn.ladoum.bergerie.entity.enums;

/**
 * Cycle de vie d'un transfert de mouton.
 */
public enum StatutTransfert {
    /**
     * Declaration order fixes each constant's ordinal(); inserting one shifts those after it.
     */
    EN_ATTENTE,
    ACCEPTE,
    REFUSE,
    ANNULE
}
