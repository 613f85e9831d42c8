/*
 * Holds one row of server JSON. Each constructor overload, picked by its parameter types, reads
 * its own set of keys. Every key is read in its own try block, so a missing key stores "" and the
 * remaining keys still load. The (JSONObject, int) overload reads "signday" and builds a child
 * list from the "_child" array, making each child with the (JSONObject, String) overload. The
 * class is Serializable so whole instances, children included, can be passed along.
 */
package com.pelroto.neu.bean;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Beacon列表项实体类
 */
public class BeaconListItemBean implements Serializable {

	/**
	 * Fixed version id, so serialized instances stay readable as long as the fields remain
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Reads id, areaname, position, uuid, major, minor, company_id, area_id and reamrk. The key
	 * "reamrk" must match the server's spelling exactly.
	 */
	public BeaconListItemBean(JSONObject item) {
		// id
		try {
			this.setId(item.getString("id"));
		} catch (JSONException e) {
			e.printStackTrace();
			this.setId("");
		}
		// areaname
		try {
			this.setAreaname(item.getString("areaname"));
		} catch (JSONException e) {
			e.printStackTrace();
			this.setAreaname("");
		}
		// position
		try {
			this.setPosition(item.getString("position"));
		} catch (JSONException e) {
			e.printStackTrace();
			this.setPosition("");
		}
		// uuid
		try {
			this.setUuid(item.getString("uuid"));
		} catch (JSONException e) {
			e.printStackTrace();
			this.setUuid("");
		}
		// major
		try {
			this.setMajor(item.getString("major"));
		} catch (JSONException e) {
			e.printStackTrace();
			this.setMajor("");
		}
		// minor
		try {
			this.setMinor(item.getString("minor"));
		} catch (JSONException e) {
			e.printStackTrace();
			this.setMinor("");
		}
		// company_id
		try {
			this.setCompany_id(item.getString("company_id"));
		} catch (JSONException e) {
			e.printStackTrace();
			this.setCompany_id("");
		}
		// area_id
		try {
			this.setArea_id(item.getString("area_id"));
		} catch (JSONException e) {
			e.printStackTrace();
			this.setArea_id("");
		}
		// reamrk
		try {
			this.setReamrk(item.getString("reamrk"));
		} catch (JSONException e) {
			e.printStackTrace();
			this.setReamrk("");
		}
	}

	/**
	 * Field initializers run before any constructor body, whatever their position in the file.
	 * Every instance therefore starts with an empty, non-null list.
	 */
	private ArrayList<BeaconListItemBean> _childList = new ArrayList<BeaconListItemBean>();

	/**
	 * Keeps only signday and the children. The other string fields stay null, not "".
	 */
	public BeaconListItemBean(JSONObject jsonObject, int i) {
		try {
			this.setSignday(jsonObject.getString("signday"));
		} catch (JSONException e) {
			e.printStackTrace();
			this.setSignday("");
		}

		// A missing "_child" key or a bad element jumps to the return. Children added before the
		// failure stay, because they went into the same list the field holds. For example, if
		// element 2 fails, elements 0 and 1 remain.
		try {
			JSONArray jsonArray = jsonObject.getJSONArray("_child");
			for (int j = 0; j < jsonArray.length(); j++) {
				_childList.add(new BeaconListItemBean(jsonArray.getJSONObject(j), ""));
			}
			// Assigns the list the field already holds, so the result is the same with or without
			// this call.
			set_childList(_childList);
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Reads only uuid and domain.
	 */
	public BeaconListItemBean(JSONObject jsonObject, int i, int j) {

		// uuid
		try {
			this.setUuid(jsonObject.getString("uuid"));
		} catch (JSONException e) {
			e.printStackTrace();
			this.setUuid("");
		}
		// domain
		try {
			this.setDomain(jsonObject.getString("domain"));
		} catch (JSONException e) {
			e.printStackTrace();
			this.setDomain("");
		}

	}

	/**
	 * Reads only uuid, major and minor.
	 */
	public BeaconListItemBean(JSONObject jsonObject, int i, int j, int k) {

		// uuid
		try {
			this.setUuid(jsonObject.getString("uuid"));
		} catch (JSONException e) {
			e.printStackTrace();
			this.setUuid("");
		}
		// major
		try {
			this.setMajor(jsonObject.getString("major"));
		} catch (JSONException e) {
			e.printStackTrace();
			this.setMajor("");
		}
		// minor
		try {
			this.setMinor(jsonObject.getString("minor"));
		} catch (JSONException e) {
			e.printStackTrace();
			this.setMinor("");
		}

	}

	/**
	 * Reads uuid, name and domain.
	 */
	public BeaconListItemBean(JSONObject jsonObject, int i, String j) {
		// uuid
		try {
			this.setUuid(jsonObject.getString("uuid"));
		} catch (JSONException e) {
			e.printStackTrace();
			this.setUuid("");
		}
		// name
		try {
			this.setName(jsonObject.getString("name"));
		} catch (JSONException e) {
			e.printStackTrace();
			this.setName("");
		}
		// domain
		try {
			this.setDomain(jsonObject.getString("domain"));
		} catch (JSONException e) {
			e.printStackTrace();
			this.setDomain("");
		}
	}

	/**
	 * Child-row form: reads id, areaname, name, area_ibeacon_id, area_id, create_time, company_id
	 * and user_id.
	 */
	public BeaconListItemBean(JSONObject jsonObject, String i) {
		// id
		try {
			this.setId(jsonObject.getString("id"));
		} catch (JSONException e) {
			e.printStackTrace();
			this.setId("");
		}
		// areaname
		try {
			this.setAreaname(jsonObject.getString("areaname"));
		} catch (JSONException e) {
			e.printStackTrace();
			this.setAreaname("");
		}
		// name
		try {
			this.setName(jsonObject.getString("name"));
		} catch (JSONException e) {
			e.printStackTrace();
			this.setName("");
		}
		// area_ibeacon_id
		try {
			this.setArea_ibeacon_id(jsonObject.getString("area_ibeacon_id"));
		} catch (JSONException e) {
			e.printStackTrace();
			this.setArea_ibeacon_id("");
		}
		// area_id
		try {
			this.setArea_id(jsonObject.getString("area_id"));
		} catch (JSONException e) {
			e.printStackTrace();
			this.setArea_id("");
		}
		// create_time
		try {
			this.setCreate_time(jsonObject.getString("create_time"));
		} catch (JSONException e) {
			e.printStackTrace();
			this.setCreate_time("");
		}
		// company_id
		try {
			this.setCompany_id(jsonObject.getString("company_id"));
		} catch (JSONException e) {
			e.printStackTrace();
			this.setCompany_id("");
		}
		// user_id
		try {
			this.setUser_id(jsonObject.getString("user_id"));
		} catch (JSONException e) {
			e.printStackTrace();
			this.setUser_id("");
		}
	}

	/**
	 * A field that the chosen constructor does not read stays null. A field it reads but cannot
	 * find becomes "". Callers that compare against "" must allow for both.
	 */
	private String id;
	private String areaname;
	private String position;
	private String uuid;
	private String major;
	private String minor;
	private String company_id;
	private String area_id;
	private String reamrk;
	private String name;
	private String user_id;
	private String area_ibeacon_id;
	private String create_time;
	private String signday;// 签到天数
	private String domain;// DomainID

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getAreaname() {
		return areaname;
	}

	public void setAreaname(String areaname) {
		this.areaname = areaname;
	}

	public String getPosition() {
		return position;
	}

	public void setPosition(String position) {
		this.position = position;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getMajor() {
		return major;
	}

	public void setMajor(String major) {
		this.major = major;
	}

	public String getMinor() {
		return minor;
	}

	public void setMinor(String minor) {
		this.minor = minor;
	}

	public String getCompany_id() {
		return company_id;
	}

	public void setCompany_id(String company_id) {
		this.company_id = company_id;
	}

	public String getArea_id() {
		return area_id;
	}

	public void setArea_id(String area_id) {
		this.area_id = area_id;
	}

	public String getReamrk() {
		return reamrk;
	}

	public void setReamrk(String reamrk) {
		this.reamrk = reamrk;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUser_id() {
		return user_id;
	}

	public void setUser_id(String user_id) {
		this.user_id = user_id;
	}

	public String getArea_ibeacon_id() {
		return area_ibeacon_id;
	}

	public void setArea_ibeacon_id(String area_ibeacon_id) {
		this.area_ibeacon_id = area_ibeacon_id;
	}

	public String getCreate_time() {
		return create_time;
	}

	public void setCreate_time(String create_time) {
		this.create_time = create_time;
	}

	public String getSignday() {
		return signday;
	}

	public void setSignday(String signday) {
		this.signday = signday;
	}

	/**
	 * Returns the live list, so changes made by the caller show up in this bean.
	 */
	public ArrayList<BeaconListItemBean> get_childList() {
		return _childList;
	}

	public void set_childList(ArrayList<BeaconListItemBean> _childList) {
		this._childList = _childList;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

}
