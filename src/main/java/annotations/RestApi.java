package annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

//L'annotation est conservee au runtime pour pouvoir etre lue par reflexion.
@Retention(RetentionPolicy.RUNTIME)
//On peut utiliser cette annotation seulement pour annoter des methodes.
@Target(ElementType.METHOD)
public @interface RestApi {
}
