package sn.ladoum.bergerie.entity.enums;

/** Sexe d'un mouton. */
public enum Sexe { MALE, FEMELLE }
