// Stand-in for com.google.firebase:firebase-database, which no registry here serves: marks a model
// class whose JSON may carry properties it has no field for (DataSnapshot.getValue then stays quiet).
package com.google.firebase.database;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface IgnoreExtraProperties {
}
