package sn.ladoum.bergerie.entity.enums;

/**
 * Cycle de vie d'un mouton :
 *
 * <ul>
 *   <li>{@link #VIVANT} – encore présent dans la bergerie.</li>
 *   <li>{@link #VENDU}  – vendu.</li>
 *   <li>{@link #MORT}   – décédé.</li>
 * </ul>
 */
public enum StatutMouton {
    /**
     * Declaration order fixes ordinal() and compareTo(); add new states at the end.
     */
    VIVANT,
    VENDU,
    MORT
}
