/*
 * Marks an entity class with its table name, category, and key and status column names; sync also
 * maps the direct superclass's annotated fields.
 */
package gt.ingros.fatalien.db;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE })
public @interface MapTable {
	public int table() default EntityModel.TABLE_CLASSIC;
	public String name() default "";
	public String primary() default "_id";
	public String status() default "_status";
	public boolean sync() default true;
}
