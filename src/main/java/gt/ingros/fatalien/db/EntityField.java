/*
 * Plain data holder linking one entity field to its table column.
 */
package gt.ingros.fatalien.db;

public final class EntityField {
	public Class<? extends BaseEntity> ParentClass;
	public String EntityField;
	public String TableField;
    public int FieldType;		
    public int Index_S;
    public int Index_I;
}
