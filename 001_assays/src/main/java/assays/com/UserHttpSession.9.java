package assays.com;

import assays.hibernate.Assay;
import assays.hibernate.AssayUser;
import assays.hibernate.Parameter;
import assays.hibernate.ParameterType;
import assays.hibernate.StudyGroup;
import assays.hibernate.StudyView;
import assays.hibernate.Technology;
import assays.hibernate.TechnologyAccess;
import assays.pri.WebappConfig;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import javax.servlet.http.HttpServletRequest;
import org.hibernate.Query;
import org.hibernate.Session;

public final class UserHttpSession {
	private Session hibSess = null;
	
	private File protTechnDirectory = null;
	private File dataTechnDirectory = null;
	private AssayUser currentUser = null;
	private int technolCount = 0;
	
	private MetadataManager mdm = null;
	private ViewAssayManager vam = null;
	private ViewGroupManager vgm = null;
	private ViewViewManager vvm = null;
	
	private Technology currentTechnology = null;
	private StudyView currentStudyView = null;
	private StudyGroup currentStudyGroup = null;
	private Assay currentAssay = null;
	private StudyView tempStudyView = null;
	private StudyGroup tempStudyGroup = null;
	private Assay tempAssay = null;
	
    private HashMap filterValues = null;
    	
	public void setCurrentTechnology(String technologyId) throws Exception {
		// Filters, batches and the manager values are cleared before the lookup, so they are empty
		// even if technologyId matches no technology.
		cancelFilter();
		filterValues = null;
		resetAliquotFilter();
		resetAssayBatch();
		resetStudyBatch();
		resetStudyBatchForView();
		vam.clearValues();
		vgm.clearValues();
		vvm.clearValues();
		currentStudyGroup = null;
		currentAssay = null;
		currentTechnology = (Technology)getObjectById(Technology.class, technologyId);
		// When no technology is found, the rights and directories from the previous technology are
		// left unchanged.
		if (currentTechnology != null) {
			// Rights are resolved in order: write administrators get 3000 for all three rights.
			// Otherwise a row for this user and technology is used, then the user's row with no
			// technology as a default. Failing both, administrators get (0, 1000, 1000) and
			// everyone else gets zeros.
			if (currentUser.isWriteAdministrator()) {
				currentUser.initializeRights(3000, 3000, 3000);
			} else {
				Query q = hibSess.createQuery("from TechnologyAccess rights where "+
				  "rights.user = :current and rights.technology = :technol");
				q.setLong("current", currentUser.getId());
				q.setLong("technol", currentTechnology.getId());
				List list = q.list();
				// If several rows match, only the first is used.
				if (list.size() > 0) {
					TechnologyAccess abc = (TechnologyAccess)list.get(0);
					currentUser.initializeRights(abc.getCanCreateSGX(), 
					  abc.getVocabularyAccess(), abc.getConfigurationAccess());
				} else {
					q = hibSess.createQuery("from TechnologyAccess rights where "+
					  "rights.user = :current and rights.technology is null");
					q.setLong("current", currentUser.getId());
					list = q.list();				
					if (list.size() > 0) {
						TechnologyAccess abc = (TechnologyAccess)list.get(0);
						currentUser.initializeRights(abc.getCanCreateSGX(), 
						  abc.getVocabularyAccess(), abc.getConfigurationAccess());
					} else if (currentUser.isAdministrator()) {
						currentUser.initializeRights(0, 1000, 1000);
					} else {
						currentUser.initializeRights(0, 0, 0);
					}
				}
			}
			String technDir = getTechnologyFtpDirectory();
			protTechnDirectory = new File(WebappConfig.getProtocolDirectory(), technDir);
			// mkdir creates only the last directory level; its result is ignored, so an existing
			// directory is not an error.
			protTechnDirectory.mkdir();
			dataTechnDirectory = new File(WebappConfig.getDataDirectory(), technDir);
			dataTechnDirectory.mkdir();
			// This runs after the rights and directories are set.
			buildMetaDataI();
		}
	}
	
	public boolean withTechnologies() throws Exception {
		// A non-admin session with exactly one technology hides the technology choice.
		return isAdminSession() || (technolCount != 1);
	}

	public String getTechnologyPrompter() throws Exception {
		if (isAdminSession()) {
		  return getObjectPrompter(Technology.class, null);
		} 
		Query q = hibSess.createQuery("from TechnologyAccess rights where "+
		  "rights.user = :current");
		q.setLong("current", currentUser.getId());
		List list1 = q.list();
		// A negative count builds the prompter from both the access rows and the full technology
		// list; otherwise only the access rows are used.
		if (technolCount < 0) {
			List list2 = getAllObjects(Technology.class);
		  return PromptUtil.getTechnologyPrompterFromTechnologyList(list1, list2);
		} else {
		  return PromptUtil.getTechnologyPrompterFromAccessList(list1);
		}
	}	
	

	public Long getCurrentTechnologyId() {
		return (currentTechnology == null)? null: currentTechnology.getId();
	}

	public Long getCurrentStudyViewId() {
		return (currentStudyView == null)? null: currentStudyView.getId();
	}

	public StudyView getCurrentStudyView() {
		return currentStudyView;
	}

	public Long getCurrentStudyGroupId() {
		return (currentStudyGroup == null)? null: currentStudyGroup.getId();
	}
	
	public StudyGroup getCurrentStudyGroup() {
		return currentStudyGroup;
	}

	public Long getCurrentAssayId() {
		return (currentAssay == null)? null: currentAssay.getId();
	}
	
	public Assay getCurrentAssay() {
		return currentAssay;
	}

	public StudyView getTempStudyView() {
		return tempStudyView;
	}
	
	public StudyGroup getTempStudyGroup() {
		return tempStudyGroup;
	}
	
	/**
	 * Unlike the other getters, this one throws rather than returning null when no temporary assay
	 * is set.
	 */
	public Assay getTempAssay() throws Exception {
		if (tempAssay == null) throw new Exception(getMyMessage(12));
		return tempAssay;
	}

	/**
	 * This always returns true. resetTransactionObjects runs first, while the current objects are
	 * still set; currentUser is cleared too, so setCurrentTechnology cannot run again until a user
	 * is set.
	 */
	private boolean resetCurrents() {
		resetTransactionObjects();
		mdm = null;
		currentAssay = null;
		currentStudyGroup = null;
		currentStudyView = null;
		currentTechnology = null;
		currentUser = null;
		resetAliquotFilter();
		resetAssayBatch();
		resetStudyBatch();
		return true;
	}

  private String getParameterValue0(String fieldName, Parameter param, 
    HttpServletRequest request) {
    String value = request.getParameter(fieldName);
    ParameterType paramType = param.getParameterType();
    int baseType = paramType.getBaseType();
    int attribute1 = paramType.getAttribute1();
    // Only a field present in the request is checked; an absent field returns null with no error,
    // even when required.
    if (value != null) {
      // A required empty field is flagged once and skips the type checks, returning "".
      if (param.isRequired() && value.equals("")) {
        setInvalidFields(fieldName, 10);
      } else if (baseType == 5) {
				if (value.length() > 200) setInvalidFields(fieldName, 9);
		  } else if (baseType == 2) {
				if (! Util.checkIntegerValue(value)) setInvalidFields(fieldName, 7);
			} else if (baseType == 3) {
				if (! Util.checkFloatValue(value)) setInvalidFields(fieldName, 7);
			} else if (baseType == 9) {
        // The list has attribute1 slots read from fieldName, fieldName1 … fieldName(attribute1-1),
        // each followed by a comma. Empty slots are kept, so 1.5, "" and 2 with attribute1=3 give
        // "1.5,,2,". With attribute1 <= 1 only "value," is built.
        StringBuffer floatBuf = new StringBuffer();
        if (value != null && (! value.equals(""))) {
          if (! Util.checkFloatValue(value)) setInvalidFields(fieldName, 7);
          floatBuf.append(value);
        }
		    floatBuf.append(',');
        for (int i=1; i<attribute1; i++) {
					value = request.getParameter(fieldName + i);
          if (value != null && (! value.equals(""))) {
            if (! Util.checkFloatValue(value)) {
              setInvalidFields(fieldName + i, 7);
            }
            floatBuf.append(value);
          }
		      floatBuf.append(',');
        }
        value = floatBuf.toString();
      } else if (baseType == 10) {
        StringBuffer numberBuf = new StringBuffer();
        if (value != null && (! value.equals(""))) {
          if (! Util.checkIntegerValue(value)) setInvalidFields(fieldName, 7);
          numberBuf.append(value);
        }
		    numberBuf.append(',');
        for (int i=1; i<attribute1; i++) {
          value = request.getParameter(fieldName+i);
          if (value != null && (! value.equals(""))) {
            if (! Util.checkIntegerValue(value)) {
              setInvalidFields(fieldName+i, 7);
            }
            numberBuf.append(value);
          }
		      numberBuf.append(',');
        }
        value = numberBuf.toString();
      } else if (baseType == 6) {
        // The result always has five comma-terminated slots: year, month, day, hour, minute.
        // attribute1 > 1 enables month and day, and > 2 enables hour and minute. For example,
        // 2005, 3 and 7 with attribute1=2 give "2005,03,07,,,".
        StringBuffer dateBuf = new StringBuffer();
        boolean emptyFlag = true;
        if (value != null && (! value.equals(""))) {
          dateBuf.append(value);
          emptyFlag = false;
          // The year must lie between 1900 and the current year.
          if (! Util.checkInteger(value,1900,Util.getThisYear())) {
            setInvalidFields(fieldName, 5);
          }
        }
		    dateBuf.append(',');
				String prevname=null, fname=null;
        if (attribute1 > 1) {
          prevname = fieldName;
          fname = fieldName + "1";
          value = request.getParameter(fname);
          if (value != null && (! value.equals(""))) {
            // Parts must be filled as a prefix. A filled part after an empty one marks the earlier
            // part invalid, and an empty part after a filled one marks itself invalid.
            if (emptyFlag) setInvalidFields(prevname, 5);
            if (! Util.checkInteger(value,1,12)) {
              setInvalidFields(fname, 5);
            } else if (value.length() == 1) dateBuf.append('0');
            dateBuf.append(value);
            emptyFlag = false;
          } else if (! emptyFlag) setInvalidFields(fname, 5);
        }
		    dateBuf.append(',');
        if (attribute1 > 1) {
          prevname = fname;
          fname = fieldName + "2";
          value = request.getParameter(fname);
          if (value != null && (! value.equals(""))) {
            if (emptyFlag) setInvalidFields(prevname, 5);
            if (! Util.checkInteger(value,1,31)) {
              setInvalidFields(fname, 5);
            } else if (value.length() == 1) dateBuf.append('0');
            dateBuf.append(value);
            emptyFlag = false;
          } else if (! emptyFlag) setInvalidFields(fname, 5);
        }
		    dateBuf.append(',');
        if (attribute1 > 2) {
          prevname = fname;
          fname = fieldName + "3";
          value = request.getParameter(fname);
          if (value != null && (! value.equals(""))) {
            if (emptyFlag) setInvalidFields(prevname, 5);
            if (! Util.checkInteger(value,0,23)) {
              setInvalidFields(fname, 5);
            } else if (value.length() == 1) dateBuf.append('0');
            dateBuf.append(value);
            emptyFlag = false;
          } else if (! emptyFlag) setInvalidFields(fname, 5);
        }
		    dateBuf.append(',');
        if (attribute1 > 2) {
          prevname = fname;
          fname = fieldName + "4";
          value = request.getParameter(fname);
          if (value != null && (! value.equals(""))) {
            if (emptyFlag) setInvalidFields(prevname, 5);
            if (! Util.checkInteger(value,0,59)) {
              setInvalidFields(fname, 5);
            } else if (value.length() == 1) dateBuf.append('0');
            dateBuf.append(value);
            emptyFlag = false;
          } else if (! emptyFlag) setInvalidFields(fname, 5);
        }
		    dateBuf.append(',');
        value = dateBuf.toString();
      } else if (baseType == 8) {
        // attribute1 is a sum of flags 4, 2 and 1, one per component. The first enabled component
        // reads fieldName and later ones read fieldName1, fieldName2 in order. The result always
        // has three comma-terminated slots; for example, attribute1=6 with inputs 12 and 30 gives
        // "12,30,,".
        StringBuffer timeBuf = new StringBuffer();
				String fname = fieldName;
				int fieldNum = 0;
				// The bit is subtracted so the later >= tests see only the remaining flags.
				if (attribute1 >= 4) {
					attribute1 -= 4;
					if (value != null && (! value.equals(""))) {
						timeBuf.append(value);
					  if (! Util.checkIntegerValue(value)) setInvalidFields(fname, 11);
          }
					value = request.getParameter(fname=fieldName+(++fieldNum));
				} 
				timeBuf.append(',');
        if (attribute1 >= 2) {
					attribute1 -= 2;
					if (value != null && (! value.equals(""))) {
						timeBuf.append(value);
      			// Because && binds tighter than ||, the 0..59 range check applies to every
      			// component here, even when fieldNum is 0; the integer-only test adds nothing
      			// beyond it.
      			if (fieldNum==0 && (! Util.checkIntegerValue(value)) || 
						  (! Util.checkInteger(value, 0, 59))) {
						  setInvalidFields(fname, 11);
					  }
          }
					value = request.getParameter(fname=fieldName+(++fieldNum));
				} 
				timeBuf.append(',');
        if (attribute1 >= 1 && (value != null) && (! value.equals(""))) {
					timeBuf.append(value);
					if (fieldNum==0 && (! Util.checkIntegerValue(value)) || 
					  (! Util.checkInteger(value, 0, 59))) {
					  setInvalidFields(fname, 11);
					}
        }
				timeBuf.append(',');
        value = timeBuf.toString();
      } 
    }
    return value;
  }

  private String getParameterValue(String fieldName, Parameter param, 
    RequestParser request) {
    String value = request.getParameter(fieldName);
    ParameterType paramType = param.getParameterType();
    int baseType = paramType.getBaseType();
    int attribute1 = paramType.getAttribute1();
    // Unlike getParameterValue0, a missing field counts as empty here, so a required field absent
    // from the request is flagged.
    if (param.isRequired() && ((value == null) || value.equals(""))) {
			setInvalidFields(fieldName, 10);
    } else if (baseType == 5) {
			if (value.length() > 200) setInvalidFields(fieldName, 9);
		} else if (baseType == 2) {
			if (! Util.checkIntegerValue(value)) setInvalidFields(fieldName, 7);
		} else if (baseType == 3) {
			if (! Util.checkFloatValue(value)) setInvalidFields(fieldName, 7);
		} else if (baseType == 9) {
      StringBuffer floatBuf = new StringBuffer();
      if (value != null && (! value.equals(""))) {
				if (! Util.checkFloatValue(value)) setInvalidFields(fieldName, 7);
        floatBuf.append(value);
      }
		  floatBuf.append(',');
      for (int i=1; i<attribute1; i++) {
        value = request.getParameter(fieldName + i);
        if (value != null && (! value.equals(""))) {
				  if (! Util.checkFloatValue(value)) {
				    setInvalidFields(fieldName + i, 7);
          }
          floatBuf.append(value);
        }
		    floatBuf.append(',');
      }
      value = floatBuf.toString();
    } else if (baseType == 10) {
      StringBuffer numberBuf = new StringBuffer();
      if (value != null && (! value.equals(""))) {
        if (! Util.checkIntegerValue(value)) {
          setInvalidFields(fieldName, 7);
        }
        numberBuf.append(value);
      }
		  numberBuf.append(',');
      for (int i=1; i<attribute1; i++) {
        value = request.getParameter(fieldName+i);
        if (value != null && (! value.equals(""))) {
				  if (! Util.checkIntegerValue(value)) {
				  	setInvalidFields(fieldName+i, 7);
          }
          numberBuf.append(value);
        }
		    numberBuf.append(',');
      }
      value = numberBuf.toString();
    } else if (baseType == 6) {
      StringBuffer dateBuf = new StringBuffer();
      boolean emptyFlag = true;
      if (value != null && (! value.equals(""))) {
        dateBuf.append(value);
        emptyFlag = false;
        if (! Util.checkInteger(value,1900,Util.getThisYear())) {
          setInvalidFields(fieldName, 5);
        }
      }
		  dateBuf.append(',');
			String prevname=null, fname=null;
      if (attribute1 > 1) {
        prevname = fieldName;
        fname = fieldName+"1";
        value = request.getParameter(fname);
        if (value != null && (! value.equals(""))) {
				  if (emptyFlag) setInvalidFields(prevname, 5);
				  if (! Util.checkInteger(value,1,12)) {
            setInvalidFields(fname, 5);
				  } else if (value.length() == 1) dateBuf.append('0');
          dateBuf.append(value);
          emptyFlag = false;
        } else if (! emptyFlag) setInvalidFields(fname, 5);
      }
		  dateBuf.append(',');
      if (attribute1 > 1) {
        prevname = fname;
        fname = fieldName+"2";
        value = request.getParameter(fname);
        if (value != null && (! value.equals(""))) {
				  if (emptyFlag) setInvalidFields(prevname, 5);
				  if (! Util.checkInteger(value,1,31)) {
            setInvalidFields(fname, 5);
				  } else if (value.length() == 1) dateBuf.append('0');
          dateBuf.append(value);
          emptyFlag = false;
        } else if (! emptyFlag) setInvalidFields(fname, 5);
      }
		  dateBuf.append(',');
      if (attribute1 > 2) {
        prevname = fname;
        fname = fieldName+"3";
        value = request.getParameter(fname);
        if (value != null && (! value.equals(""))) {
				  if (emptyFlag) setInvalidFields(prevname, 5);
				  if (! Util.checkInteger(value,0,23)) {
            setInvalidFields(fname, 5);
				  } else if (value.length() == 1) dateBuf.append('0');
          dateBuf.append(value);
          emptyFlag = false;
        } else if (! emptyFlag) setInvalidFields(fname, 5);
      }
		  dateBuf.append(',');
      if (attribute1 > 2) {
        prevname = fname;
        fname = fieldName+"4";
        value = request.getParameter(fname);
        if (value != null && (! value.equals(""))) {
				  if (emptyFlag) setInvalidFields(prevname, 5);
				  if (! Util.checkInteger(value,0,59)) {
            setInvalidFields(fname, 5);
				  } else if (value.length() == 1) dateBuf.append('0');
          dateBuf.append(value);
          emptyFlag = false;
        } else if (! emptyFlag) setInvalidFields(fname, 5);
      }
		  dateBuf.append(',');
      value = dateBuf.toString();
    } else if (baseType == 8) {
      StringBuffer timeBuf = new StringBuffer();
			int fieldNum = 0;
			String fname = fieldName;
		  if (attribute1 >= 4) {
				attribute1 -= 4;
				if (value != null && (! value.equals(""))) {
					timeBuf.append(value);
					if (! Util.checkIntegerValue(value)) {
              setInvalidFields(fname, 11);
          }
        }
				value = request.getParameter(fname=fieldName+(++fieldNum));
			} 
			timeBuf.append(',');
      if (attribute1 >= 2) {
				attribute1 -= 2;
				if (value != null && (! value.equals(""))) {
					timeBuf.append(value);
  				if (fieldNum==0 && (! Util.checkIntegerValue(value)) || 
					  (! Util.checkInteger(value, 0, 59))) {
					  setInvalidFields(fname, 11);
				  }
        }
				value = request.getParameter(fname=fieldName+(++fieldNum));
			} 
			timeBuf.append(',');
      if (attribute1 >= 1 && (value != null) && (! value.equals(""))) {
				timeBuf.append(value);
				if (fieldNum==0 && (! Util.checkIntegerValue(value)) || 
				  (! Util.checkInteger(value, 0, 59))) {
				  setInvalidFields(fname, 11);
				}
      }
			timeBuf.append(',');
      value = timeBuf.toString();
    } 
    return value;
  }

  /**
   * This builds the same slot layouts as getParameterValue but validates nothing and pads no
   * zeros, so "2005,3,7,,," is stored as typed. Types other than 6, 8, 9 and 10 return the raw
   * value, which may be null.
   */
  private String getParameterValueForSave(String fieldName, Parameter param,
    RequestParser request) {
    String value = request.getParameter(fieldName);
    ParameterType paramType = param.getParameterType();
    int baseType = paramType.getBaseType();
    int attribute1 = paramType.getAttribute1();
    if (baseType == 6) {
      StringBuffer dateBuf = new StringBuffer();
      if (value != null && (! value.equals(""))) {
        dateBuf.append(value);
      }
		  dateBuf.append(',');
      if (attribute1 > 1) {
        value = request.getParameter(fieldName+"1");
        if (value != null && (! value.equals(""))) {
          dateBuf.append(value);
        }
      }
		  dateBuf.append(',');
      if (attribute1 > 1) {
        value = request.getParameter(fieldName+"2");
        if (value != null && (! value.equals(""))) {
          dateBuf.append(value);
        }
      }
		  dateBuf.append(',');
      if (attribute1 > 2) {
        value = request.getParameter(fieldName+"3");
        if (value != null && (! value.equals(""))) {
          dateBuf.append(value);
        }
      }
		  dateBuf.append(',');
      if (attribute1 > 2) {
        value = request.getParameter(fieldName+"4");
        if (value != null && (! value.equals(""))) {
          dateBuf.append(value);
        }
      }
		  dateBuf.append(',');
      value = dateBuf.toString();
    } else if (baseType == 8) {
      StringBuffer timeBuf = new StringBuffer();
			int fieldNum = 0;
		  if (attribute1 >= 4) {
				attribute1 -= 4;
				if (value != null && (! value.equals(""))) {
					timeBuf.append(value);
        }
				value = request.getParameter(fieldName+(++fieldNum));
			} 
			timeBuf.append(',');
      if (attribute1 >= 2) {
				attribute1 -= 2;
				if (value != null && (! value.equals(""))) {
					timeBuf.append(value);
        }
				value = request.getParameter(fieldName+(++fieldNum));
			} 
			timeBuf.append(',');
      if (attribute1 >= 1) {
	        if (value != null && (! value.equals(""))) {
						timeBuf.append(value);
        } 
      }
			timeBuf.append(',');
      value = timeBuf.toString();
    } else if (baseType == 9 || 	
			  baseType == 10) {
      StringBuffer floatBuf = new StringBuffer();
      if (value != null && (! value.equals(""))) {
        floatBuf.append(value);
      }
		  floatBuf.append(',');
      for (int i=1; i<attribute1; i++) {
        value = request.getParameter(fieldName + i);
        if (value != null && (! value.equals(""))) {
          floatBuf.append(value);
        }
		    floatBuf.append(',');
      }
      value = floatBuf.toString();
    } 
    return value;
  }

}
