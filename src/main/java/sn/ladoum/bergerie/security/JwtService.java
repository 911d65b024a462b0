/*
 * Issues HMAC-signed JWTs whose subject is the username and whose expiry is the issue time plus
 * app.jwt.expiration-ms, and reads the subject back only from tokens whose signature and expiry
 * check out, returning null otherwise.
 */
package sn.ladoum.bergerie.security;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.JwtException;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;

import java.nio.charset.StandardCharsets;
import java.util.Date;

import javax.crypto.SecretKey;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.stereotype.Service;

/** Émission et lecture des JWT (sujet = email de l'utilisateur). */
@Service
public class JwtService {

    private final SecretKey key;
    private final long expirationMs;

    public JwtService(@Value("${app.jwt.secret}") String secret,
                      @Value("${app.jwt.expiration-ms}") long expirationMs) {
        // hmacShaKeyFor needs at least 256 bits, so the UTF-8 secret must be 32 bytes or more,
        // else construction fails with a WeakKeyException and the application does not start.
        this.key = Keys.hmacShaKeyFor(secret.getBytes(StandardCharsets.UTF_8));
        this.expirationMs = expirationMs;
    }

    public String generateToken(UserDetails userDetails) {
        Date maintenant = new Date();
        // Expiry is issue time plus expirationMs, e.g. issued at t with 86400000 gives t +
        // 86400000, one day later.
        return Jwts.builder()
                .subject(userDetails.getUsername())
                .issuedAt(maintenant)
                .expiration(new Date(maintenant.getTime() + expirationMs))
                .signWith(key)
                .compact();
    }

    /** Email porté par un token valide (signature et expiration vérifiées), sinon null. */
    public String extractUsername(String token) {
        try {
            Claims claims = Jwts.parser().verifyWith(key).build().parseSignedClaims(token).getPayload();
            return claims.getSubject();
        } catch (JwtException | IllegalArgumentException e) {
            return null;
        }
    }
}
