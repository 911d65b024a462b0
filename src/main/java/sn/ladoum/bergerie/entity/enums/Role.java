package sn.ladoum.bergerie.entity.enums;

/**
 * Profils d'accès de la plateforme BERGERIE.
 */
public enum Role {
    ADMIN,
    ELEVEUR,
    LECTEUR
}
