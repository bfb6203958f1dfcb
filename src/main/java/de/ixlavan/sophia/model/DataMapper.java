package de.ixlavan.sophia.model;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation-Typ zur Angabe der verwendeten Mapper-Klasse in einem Proxy-Objekt
 * 
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface DataMapper {
    // The mapper needs a public constructor taking only an SQLiteDatabase. This annotation is not
    // inherited, so each concrete proxy class must carry its own.
    Class<? extends Mapper> value();
}
