/*
 * Assembles the JSON body that submits a work action: the work record, a new form header, field
 * and section answers, device location data and encoded media files. buildPayload is the entry
 * point because it first calls initServices, which fills the DAO fields that buildWork and
 * buildForm read. Calling those helpers before that would hit null fields. The client form id sent
 * with the form and with its files is the last stored form id plus one, computed separately in
 * buildForm and in buildFiles. The result is returned as JSON text.
 */
package in.dorsanex.effortplus;

import android.content.Context;
import android.text.TextUtils;

import in.dorsanex.common.DateParser;
import in.dorsanex.effortplus.model.Answer;
import in.dorsanex.effortplus.model.FormField;
import in.dorsanex.effortplus.model.LocationRecord;
import in.dorsanex.effortplus.model.Work;
import in.dorsanex.effortplus.dao.FieldSpecDao;
import in.dorsanex.effortplus.dao.FormRepository;
import in.dorsanex.effortplus.dao.FormSpecDao;
import in.dorsanex.effortplus.dao.LocationsDao;
import in.dorsanex.effortplus.dao.SectionFieldDao;
import in.dorsanex.effortplus.dao.WorkActionSpecDao;
import in.dorsanex.effortplus.dao.WorksDao;

import java.io.IOException;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormJsonBuilder {
	
	/**
	 * Used for DAO lookups, toJson calls and AppUtils formats.
	 */
	private Context appContext;
	
	/**
	 * These fields stay null until initServices runs.
	 */
	LocationsDao locationsDao;
	WorksDao workService;
	FormRepository formRepository;
	

	public FormJsonBuilder(Context appContext) {
		super();
		this.appContext = appContext;
	}
	
	
	/**
	 * A null date is written as an empty string, so the key is always present.
	 */
	public static void putDate(JSONObject jsonObject, String key, Date value) throws JSONException {

		if (value != null) {
			jsonObject.put(key, DateParser.formatDate(value));
		} else {
			jsonObject.put(key, "");
		}
	}
	
	
	private JSONArray buildFormFields(List<FormField> formFields, List<FormItem> formItems) {
		
		
		JSONArray jsonArray = new JSONArray();

		if (formFields != null) {
			for (FormField formField : formFields) {
				JSONObject formFieldJson = formField.toJson(appContext, false);

				// When toJson gives null, a blank entry is still sent if the field has a spec id,
				// one of the five listed type codes, and a spec found among formItems. That entry
				// has empty fieldValue and displayValue and canIgnoreUpdate 0. Any other null
				// result is dropped.
				if (formFieldJson == null 
						&& formField.getFieldSpecId() != null
						&&	(formField.getFieldType()==13 || formField.getFieldType()==12 || formField.getFieldType() == 27 || formField.getFieldType() == 22 || formField.getFieldType() == 33)
						&& AppUtils.isFieldSpecInItems(formField.getFieldSpecId(),formItems) )
				{
					try {
						formFieldJson = new JSONObject();
						formFieldJson.put("fieldValue","");
						AppUtils.putLong(formFieldJson,"clientFormId",formField.getLocalFormId());
						formFieldJson.put("canIgnoreUpdate", 0);
						AppUtils.putLong(formFieldJson,"fieldSpecId",formField.getFieldSpecId());
						AppUtils.putString(formFieldJson,"displayValue","");
						AppUtils.putLong(formFieldJson,"formSpecId",formField.getFormSpecId());
						jsonArray.put(formFieldJson);
					} catch(Exception ex) {
						// the field is left out of the payload
					}
				}
				else if (formFieldJson != null) {
					jsonArray.put(formFieldJson);
				}
			}
		}

		return jsonArray;
	}
	
	private JSONObject buildForm(List<LocationRecord> locations, Long formSpecId) throws JSONException {
		
		// The next id is the last id plus one, so a last id of 41 gives 42. buildFiles repeats
		// this step, so the files get the same number as long as no form is stored in between.
		Long clientFormId = formRepository.getLastFormId();
		clientFormId += 1;
		
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("clientFormId", clientFormId);
		
		JSONArray jsonArray = new JSONArray();
		if (locations != null) {
			// The array holds at most one object, built from the whole list; a null list leaves it
			// empty.
			jsonArray.put(buildLocations(locations));
		}
		
		jsonObject.put("locations", jsonArray);
		
		jsonObject.put("formSpecId", formSpecId);
		// Both timestamps are the moment the payload is built, in DateParser's format.
		putDate(jsonObject, "createdTime", new Date());
		putDate(jsonObject, "modifiedTime", new Date());
		jsonObject.put("mediasCommitted", false);
		jsonObject.put("forcePerformActivity", false);
		jsonObject.put("formProcessed", false);
		jsonObject.put("formUpdateCount", 0L);
		
		return jsonObject;
		
	}
	
	private JSONObject buildLocations(List<LocationRecord> locations) throws JSONException {
		
		JSONObject jsonObject = new JSONObject();
		
		// A null list returns null, and buildPayload then has no "location" key, because org.json
		// drops a key put with null. An empty list gives an empty object.
		if (locations == null) {
			return null;
		}
		
		// All records write into the same object, so the result carries the values of the last
		// record in the list.
		for (LocationRecord location : locations) {
			jsonObject.put("clientId", location.getClientId());
			jsonObject.put("connectivityStatus", location.getConnectivityStatus());
			jsonObject.put("freshFix", location.getFreshFix());
			// The time fields use the current time rather than a time from the record, and
			// cellProvider and otherProvider are always true.
			putDate(jsonObject, "clientTime", new Date());
			jsonObject.put("airplaneMode", location.getAirplaneMode());
			jsonObject.put("carrierSignalStrength", location.getCarrierSignalStrength());
			jsonObject.put("batteryLevel", location.getBatteryLevel());
			jsonObject.put("gpsProvider", location.getGpsProvider());
			jsonObject.put("cellProvider", true);
			jsonObject.put("otherProvider", true);
			
			putDate(jsonObject, "unknownFixTime", new Date());
			jsonObject.put("unknownLat", location.getLatitude());
			jsonObject.put("unknownLng", location.getLongitude());
			jsonObject.put("unknownAccuracy", location.getAccuracy());
			jsonObject.put("mockLocation", location.getMockLocation());
			
			jsonObject.put("purpose", location.getPurpose());

		}
		
		return jsonObject;
	}
	
	private JSONArray buildFiles(List<FormItem> processedItems) throws JSONException {
		JSONArray jsonArray = new JSONArray();
		JSONObject jsonObject;
		
		Long clientFormId = FormRepository.getInstance(appContext).getLastFormId();
		clientFormId += 1;
		
		for (FormItem item :  processedItems) {
			
			// Items with neither a proposed media path nor a local value are skipped.
			if ((TextUtils.isEmpty(item.getProposedMediaPath())) && (TextUtils.isEmpty(item.getLocalValue()))) {
				continue;
			}
			
			if (AppUtils.isMediaItem(item)){
				jsonObject = new JSONObject();

				jsonObject.put("mimeType", item.getMimeType());
				if (item.getMimeType() != null) {
					// The extension comes from the MIME subtype, so "image/jpeg" gives ".jpeg".
					jsonObject.put("fileExtension", "." + TextUtils.split(item.getMimeType(), "/")[1]);	
				}			

				// If encoding fails, the entry is left out rather than sent without a fileStream.
				try {
					// The proposed media path takes precedence over the local value.
					if (!TextUtils.isEmpty(item.getProposedMediaPath())) { 
						jsonObject.put("fileStream", FileEncoder.encodeFile(item.getProposedMediaPath()));
					} else if (!TextUtils.isEmpty(item.getLocalValue())) {
						jsonObject.put("fileStream", FileEncoder.encodeFile(item.getLocalValue()));
					}
				} catch (IOException e) {
					e.printStackTrace();
					continue;
				}
				jsonObject.put("clientFormId",clientFormId);
				jsonObject.put("fieldSpecId", item.getFieldSpecId());
				jsonObject.put("sectionSpecId", item.getSectionSpecId());
				jsonObject.put("sectionFieldSpecId", "");
				jsonObject.put("instanceId", item.getSectionInstanceId());

				jsonArray.put(jsonObject);
			}
		}
		
		return jsonArray;
	}
	
	private JSONArray buildFormSectionFields(List<Answer> answers, List<FormItem> sectionItems) {
		
		JSONArray jsonArray = new JSONArray();

		if (answers != null) {
			for (Answer answer : answers) {
				JSONObject formSectionFieldJson = answer.toJson(appContext);

				// Follows the same blank-entry rule as buildFormFields, checked against
				// sectionItems. Here the blank entry also carries the instance and section ids,
				// with the field spec id written under "sectionFieldSpecId".
				if (formSectionFieldJson == null 
						&& answer.getFieldSpecId() != null
						&&	(answer.getFieldType()==13 || answer.getFieldType()==12 || answer.getFieldType() == 27 || answer.getFieldType() == 22 || answer.getFieldType() == 33)
						&& AppUtils.isFieldSpecInItems(answer.getFieldSpecId(),sectionItems) )
				{
					try {
						formSectionFieldJson = new JSONObject();
						formSectionFieldJson.put("fieldValue","");
						AppUtils.putLong(formSectionFieldJson,"clientFormId",answer.getLocalFormId());
						formSectionFieldJson.put("canIgnoreUpdate", 0);
						AppUtils.putInt(formSectionFieldJson,"instanceId",answer.getInstanceId());
						AppUtils.putLong(formSectionFieldJson,"sectionSpecId",answer.getSectionSpecId());
						AppUtils.putLong(formSectionFieldJson,"sectionFieldSpecId",answer.getFieldSpecId());
						AppUtils.putString(formSectionFieldJson,"displayValue","");
						AppUtils.putLong(formSectionFieldJson,"formSpecId",answer.getFormSpecId());

						jsonArray.put(formSectionFieldJson);
					} catch(Exception ex) {
						// the field is left out of the payload
					}
				}
				else if (formSectionFieldJson != null) {
					jsonArray.put(formSectionFieldJson);
				}
			}
		}
		return jsonArray;
	}

	private JSONObject buildWork(Work work) throws JSONException {
		Long localFormId = work.getLocalFormId();
		Long remoteFormId = formRepository.getRemoteId(localFormId);
		
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("clientWorkId", work.getLocalId());
		jsonObject.put("workId", work.getRemoteId());
		// If the local form already has a remote id it is sent as "formId"; otherwise the local id
		// is sent as "clientFormId".
		if (remoteFormId != null) {
			jsonObject.put("formId", remoteFormId);
		} else {
			jsonObject.put("clientFormId", work.getLocalFormId());
		}
		jsonObject.put("workSpecId", work.getWorkSpecId());
		putDate(jsonObject, "createdTime",work.getCreatedTime() );
		putDate(jsonObject, "modifiedTime", work.getModifiedTime());
		jsonObject.put("rejected", work.getRejected());
		jsonObject.put("assignTo", work.getAssignTo());
		jsonObject.put("invitation", work.getInvitation());
		jsonObject.put("invitationState", work.getInvitationState());
		jsonObject.put("rejectedBy",0);
		jsonObject.put("workSharing",work.getWorkSharing());

		return jsonObject;
	}
	
	/**
	 * Sets workService, locationsDao and formRepository from their singletons, and must run before
	 * any helper that reads them.
	 */
	private void initServices() {
		workService = WorksDao.getInstance(this.appContext);
		locationsDao = LocationsDao.getInstance(this.appContext);
		FormSpecDao.getInstance(this.appContext);
		FieldSpecDao.getInstance(this.appContext);
		WorkActionSpecDao.getInstance(this.appContext);
		SectionFieldDao.getInstance(this.appContext);
		formRepository = FormRepository.getInstance(this.appContext);
	}

	public String buildPayload(Long actionSpecId, Long workId, Long formSpecId,
							   List<FormField> fields, List<FormItem> files, List<Answer> sectionFields,
							   List<FormItem> formItems, List<FormItem> sectionItems) throws JSONException {
		
		initServices();
		
		Work work = workService.getWorkById(workId);
		
		List<LocationRecord> locations = locationsDao.getLocations();
		
		JSONObject payLoad = new JSONObject();
		// The work and form parts rely on the services set up just above.
		payLoad.put("work", buildWork(work));
		payLoad.put("form", buildForm(locations, formSpecId));
		payLoad.put("formFields", buildFormFields(fields,formItems));
		payLoad.put("formSectionFields",buildFormSectionFields(sectionFields,sectionItems));
		payLoad.put("location", buildLocations(locations));
		payLoad.put("onlineFormDoc", buildFiles(files));
		
		payLoad.put("workActionSpecId", actionSpecId);
		
		
		return payLoad.toString();
		
	}
	

}
