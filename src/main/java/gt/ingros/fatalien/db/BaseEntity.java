/*
 * Base class for persisted records. Each new instance takes a fresh negative ID from
 * BaseModel.nextEntityID and keeps a nullable row status. Save, delete and status resets go to the
 * EntityModel looked up for the instance's runtime class. A null status means the row is new, and
 * the is... checks compare the status against EntityModel's row constants. JSON conversion and
 * sync are empty hooks here.
 */
package gt.ingros.fatalien.db;

import android.content.Context;
import android.util.Log;

import gt.ingros.fatalien.services.Root;

import org.json.JSONObject;

public abstract class BaseEntity extends Root {
	private Integer m_id = null;
	// row status: 0 unchanged, 1 inserted, 2 updated, 3 deleted, null new
	private Integer m_status = null;
	
	public BaseEntity(Context ctx){
		super(ctx);
		
		// Each construction uses up one ID from SharedPreferences: the first entity ever made gets
		// -2, the next -3, and so on.
		m_id = BaseModel.nextEntityID(getContext());
		Log.d("BaseEntity m_id", String.valueOf(m_id));
	}

	public Integer get_id() {
		return m_id;
	}

	public void set_id(Integer _id) {
		this.m_id = _id;
	}

	public Integer get_status() {
		return m_status;
	}

	public void set_status(Integer _rowStatus) {
		this.m_status = _rowStatus;
	}

	public boolean save(){
		EntityModel model = EntityModel.get(getClass());
		return model.saveEntity(this);
	}

	public void delete(){
		EntityModel model = EntityModel.get(getClass());
		model.deleteEntity(this);
	}
	
	//begin JSON methods
	public JSONObject getJSON(){
		return null;
	}

	public void setJSON(JSONObject obj){

	}
	//end JSON methods

	public void unchanged() {
		EntityModel model = EntityModel.get(getClass());
		model.setStatus(this, EntityModel.ROW_UNCHANGED);
	}

	public boolean isInserted() {
		return this.m_status != null && this.m_status.intValue() == EntityModel.ROW_INSERT;
	}
	
	public boolean isDeleted(){
		return this.m_status != null && this.m_status.intValue() == EntityModel.ROW_DELETE;
	}

	public boolean isUpdated() {
		return this.m_status != null && this.m_status.intValue() == EntityModel.ROW_UPDATE;
	}
	
	public boolean isUnchanged() {
		return this.m_status != null && this.m_status.intValue() == EntityModel.ROW_UNCHANGED;
	}

	public boolean isNew() {
		return this.m_status ==null;
	}

	
	//region sync
	public final void sync(){
		sync(false);
	}
	
	/**
	 * Empty here and not final, so subclasses supply the work; sync() always passes false.
	 */
	public void sync(boolean isAsync){
		
	}
}
