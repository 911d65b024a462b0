/*
 * JPA entity for a platform account in table utilisateurs; email is required and unique, password
 * and role (stored by enum name) are required, and the phone number is unique but may be left
 * empty.
 */
package sn.ladoum.bergerie.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import sn.ladoum.bergerie.entity.enums.Role;

/** Compte de la plateforme : administrateur ou éleveur (une bergerie). */
@Entity
@Table(name = "utilisateurs")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class Utilisateur {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String nom;

    @Column(unique = true, nullable = false)
    private String email;

    /**
     * Holds the encoded password; AdminInitializer stores the PasswordEncoder output here rather
     * than clear text.
     */
    @Column(nullable = false)
    private String motDePasse;

    @Enumerated(EnumType.STRING)
    @Column(nullable = false)
    private Role role;

    private Boolean actif;

    private String nomBergerie;
    private String logo;
    private String adresse;

    /**
     * Unique yet nullable: under standard SQL several null values do not collide, but two accounts
     * cannot share the same number.
     */
    @Column(unique = true)
    private String telephone;
}
