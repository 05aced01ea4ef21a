/*
 * Marks an entity field for mapping: name is the column, type is an EntityModel TYPE_ code, and
 * parent is kept only when that class carries MapTable.
 */
package gt.ingros.fatalien.db;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD, ElementType.LOCAL_VARIABLE })
public @interface MapField {
	public int type() default EntityModel.TYPE_INTEGER;
	public String name();
	public boolean primary() default false;
	public boolean status() default false;
	public Class<? extends BaseEntity> parent() default BaseEntity.class;
}
