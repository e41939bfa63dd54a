/*
 * Keeps one device's message history. Update messages are buffered in memory per message number. A
 * scheduled task appends the unsynced records to per-message binary files under the records
 * directory and then empties the buffers. Message lengths and descriptions live in a JSON
 * parameters file, which is loaded at construction and rewritten when a length or description
 * changes. Queries read records back through RecordBuffer, which spans each file and its in-memory
 * buffer, and borrow pooled Device instances to decode raw arguments into variable trees. init()
 * must run before any method that borrows a pooled device, and pendingRequests makes non-forced
 * syncs wait while reads are running.
 */
package org.melnolin.sn.io.record;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.SyncFailedException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.melnolin.sn.protocol.SNTreeNode;
import org.melnolin.sn.protocol.message.DefaultDevice;
import org.melnolin.sn.protocol.message.Device;
import org.melnolin.sn.protocol.message.Message;
import org.melnolin.sn.protocol.message.MessageFlags;
import org.melnolin.sn.protocol.message.Variable;
import org.melnolin.utilities.ByteUtil;
import org.melnolin.utilities.Notification;
import org.melnolin.utilities.Severity;
import org.melnolin.utilities.threads.DefaultScheduledExecutor;

/**
 * Instances are built per device name; the constructor validates the directories and parameters,
 * and the periodic sync runs until shutdown cancels it.
 */
class FileDeviceMessageStore {
	private static final Logger logger = LogManager.getLogger(FileDeviceMessageStore.class);

	/**
	 * Record files live at user.dir/filePrefix + "records"/device/"msg"<number>".r", one binary
	 * file per message number.
	 */
	private static final String RECORD_DIR = "records";
	private static final String RECORD_FILE = "msg";

	/**
	 * Name used both as the result key for combined queries and as the root variable of the
	 * combined tree.
	 */
	private static final String ROOT = "root";

	private static final String PARAMETERS_FILE = "parameters.json";

	//length of timestamp + length of count + length of record length
	private static final int STATIC_LENGTH = Integer.BYTES + Byte.BYTES + Long.BYTES;

	/**
	 * Milliseconds without an access-updating call after which isAccessTimeout reports true.
	 */
	private static final int ACCESS_TIMEOUT = 60000;

	// json parameters file property names
	private static final String MESSAGE_NODE = "messages";
	private static final String LENGTH_NODE = "length";
	private static final String DESCRIPTION_NODE = "description";

	/**
	 * Shared Jackson reader and writer for the parameters file; the writer indents its output.
	 */
	private static final ObjectReader deviceParameterStoreReader;
	private static final ObjectWriter deviceParameterStoreWriter;

	/**
	 * Static, so it applies to every device store; it is prepended to the records directory in all
	 * paths built here except the one in saveParameters.
	 */
	private static String filePrefix = "";

	/**
	 * Records not yet written to disk, keyed by message number; lists are synchronized and created
	 * lazily by getMessageList, and syncData empties each one after appending it.
	 */
	private final Map<Integer, List<MessageRecord>> entries = new ConcurrentHashMap<>();
	/**
	 * Payload byte length per message number, taken from the parameters file or the running
	 * device; -1 means the running device had no arguments yet, and getTotalLength adds
	 * STATIC_LENGTH to get the on-disk record size.
	 */
	private final Map<Integer, Integer> lengths = new ConcurrentHashMap<>();
	private final Map<Integer, String> descriptions = new ConcurrentHashMap<>();

	/**
	 * Periodic sync task started in the constructor; shutdown cancels it.
	 */
	private final ScheduledFuture<?> syncDataFuture;

	/**
	 * Stays false until saveParameters reports a fully loaded device or the first non-zero message
	 * arrives; while false, every parameterised sync rewrites the parameters file.
	 */
	private boolean directorySync = false;
	/**
	 * Cleared when putMessageProcessArgs adopts a new length, so the next sync saves parameters;
	 * saveParameters sets it again.
	 */
	private boolean lengthSync = true;

	/**
	 * Created in init, not in the constructor, so methods that borrow devices fail before init
	 * runs.
	 */
	private DevicePool devicePool;

	private FileMessageStore fileMessageStore;
	private String deviceName;
	private long lastAccess = 0;

	/**
	 * True only when the last loadLengths parsed the parameters file into a JSON object.
	 */
	private boolean validFile = false;

	/**
	 * Counts running reads; syncData reschedules itself while this is above zero unless forced.
	 */
	private final AtomicInteger pendingRequests = new AtomicInteger();

	/**
	 * Checks the shared records directory, always creating it, then the device directory, creating
	 * it only when create is true; it then loads lengths and starts the periodic sync. It throws
	 * FileNotFoundException when a directory is unavailable and SyncFailedException when the
	 * parameters are invalid or inconsistent.
	 */
	public FileDeviceMessageStore(final FileMessageStore fileMessageStore, final String device, final boolean create) throws FileNotFoundException, SyncFailedException {
		this.fileMessageStore = fileMessageStore;
		this.deviceName = device;

		logger.debug("Creating FileDeviceMessageStore for device: [{}]", deviceName);

		lastAccess = System.currentTimeMillis();

		if (!checkDir(filePrefix + RECORD_DIR, true) || !checkDir(filePrefix + RECORD_DIR + File.separator + device, create)) {
			throw new FileNotFoundException("Unable to access " + device + " record directory");
		}

		boolean res = loadLengths();
		logger.debug("Ending FileDeviceMessageStore init: [{}]", res);
		if (!res) {
			throw new SyncFailedException("Inconsistency detected in " + device);
		}

		// First run after 1 second, then every getSyncInterval() seconds; force=false lets a run
		// defer to pending reads.
		syncDataFuture = DefaultScheduledExecutor.getExecutor().scheduleAtFixedRate(()->syncData(true, false), 1, MessageStore.getSyncInterval(), TimeUnit.SECONDS);
	}

	static {
		ObjectMapper mapper = new ObjectMapper();
		// Lets the parser accept a backslash before any character, including a null character, in
		// stored descriptions.
		mapper.configure(JsonParser.Feature.ALLOW_BACKSLASH_ESCAPING_ANY_CHARACTER, true); //recognize null characters following backslash

		deviceParameterStoreReader = mapper.reader(DeviceParameterStore.class);
		deviceParameterStoreWriter = mapper.writerFor(DeviceParameterStore.class).with(SerializationFeature.INDENT_OUTPUT);
	}

	/**
	 * With sync=true the final sync is forced, so it writes even while reads are pending;
	 * cancel(true) may interrupt a running periodic sync. The device pool is shut down outside the
	 * try, so this also happens when syncing fails.
	 */
	public void shutdown(boolean sync) {
		logger.trace("shutting down FileDeviceMessageStore for device: [{}]", deviceName);
		try {
			if (sync) {
				syncData(true, true);
			}
			syncDataFuture.cancel(true);
		} catch (Exception e) {
			//at this point app is shutting down, don't care about thread exception
			logger.warn("Exception while cleaning up references", e);
		}

		devicePool.shutdown();
	}

	public boolean isAccessTimeout() {
		return System.currentTimeMillis()-lastAccess>ACCESS_TIMEOUT;
	}

	/**
	 * Only update-flagged messages whose number already has a known length are stored; others are
	 * dropped with a warning. After the arguments are normalised, a value equal to both of the
	 * last two buffered records only raises the last record's count. Example: buffer [A@100,
	 * A@200] and a new A@300 with no newer dependency updates gives the last record count+1 with
	 * time 300, and nothing is appended.
	 */
	public void putMessage(Message message) {
		logger.trace("putting message: "+message);
		lastAccess = System.currentTimeMillis();
		byte[] args = message.getArgs();
		int messageNumber = message.getNumber();

		if (MessageFlags.isUpdate(message.getFlags())) {
			if (!lengths.containsKey(messageNumber)) {
				logger.warn("message "+messageNumber+" not found in records, unable to  process");
				return;
			}

			List<MessageRecord> messageList = getMessageList(messageNumber);
			// A null result means the arguments were missing or longer than the known non-zero
			// length, so nothing is stored.
			args = putMessageProcessArgs(messageNumber, args, messageList);
			if (args != null) {
				boolean duplicate = false;

				Device recDevice = getSpareDevice();
				// The dependency list is used below to refuse merging a repeat when another
				// dependency changed after this message's last value.
				int[] dependencies = recDevice.getMessageDependencyList(messageNumber);
				freeSpareDevice(recDevice);
				long existingTimestamp = getLastUpdated(messageNumber);

				// repeated values are detected by comparing with the last two stored entries
				if (messageList.size() > 1) {
					try {
						long lastUpdated = message.getLastUpdated();
						MessageRecord lastRecord = messageList.get(messageList.size()-1);
						MessageRecord preLastRecord = messageList.get(messageList.size()-2);

						// check if this is a duplicate value and if not, if any of the other variables timestamps have changed
						if (lastRecord.equalsArgs(args) &&
								preLastRecord.equalsArgs(args) &&
								!Arrays.stream(dependencies).anyMatch(s -> getLastUpdated(s) > existingTimestamp)
						   ) {
							lastRecord.increaseCount(lastUpdated);
							duplicate = true;
						}
						// Keeps stored timestamps strictly increasing: if the last record is at
						// 500 and the message is stamped 500, it is stored at 501.
						if (lastRecord.getTimestamp() >= lastUpdated ) {
							message.setLastUpdated(lastRecord.getTimestamp() + 1);
						}
					} catch (IndexOutOfBoundsException e) {
						logger.error(e);
					}
				}

				// only add value if it has changed
				if (!duplicate) {
					messageList.add(new MessageRecord(messageNumber, args, (byte) args.length, message.getLastUpdated()));
				}
			}

		}

		// The first message with a non-zero number triggers one immediate parameterised sync, and
		// directorySync stops later messages from triggering it again.
		if (!directorySync && message.getNumber() != 0) {
			directorySync = true;
			syncData(true, false);
		}

	}

	/**
	 * Descriptions come from a pooled device loaded by loadRecordDevice, so they reflect the
	 * running device when it has finished loading, or else the stored description strings.
	 */
	public Map<Integer,byte[]> getDescriptions() {
		lastAccess = System.currentTimeMillis();
		Device recordDevice = getSpareDevice();
		Map<Integer,byte[]> recordDeviceDescriptions = recordDevice.getDescriptions();
		freeSpareDevice(recordDevice);
		return recordDeviceDescriptions;
	}

	/**
	 * Builds a fresh, unpooled device with the descriptions loaded, then replays the newest stored
	 * record of each known message into it, so the device holds the last recorded values.
	 */
	public Device getRecordDevice() {

		Device dev = new DefaultDevice(false);
		dev = loadRecordDevice(dev);

		for (int num : lengths.keySet()) {
			MessageRecord[] rec = getLatestRecords(num, 1, false);
			if (rec.length > 0) {
				byte[] args = rec[0].getArgs();
				dev.put(new Message(num, null, args, MessageFlags.MID_UPDATE), null);
			}
		}

		return dev;
	}

	/**
	 * Clamps the limit to the store maximum, then loads samples from the file together with the
	 * in-memory buffer. In scale mode the whole loaded list is returned. Otherwise size entries
	 * are copied: when from is below -1 they are the last size entries of the list (for 10 loaded
	 * and limit 3, indices 7 to 9), and otherwise the first size entries.
	 */
	public MessageRecord[] getRecords(int msg, RecordParameters params) {
		lastAccess = System.currentTimeMillis();

		pendingRequests.incrementAndGet();
		params.limit = Math.min(params.limit, MessageStore.getMaxRecordCount());

		List<MessageRecord> list = loadSamplesFromFile(msg, params, getMessageList(msg));
		if (params.scale) {
			pendingRequests.decrementAndGet();
			return list.toArray(new MessageRecord[list.size()]);
		}

		int size = Math.min(params.limit, list.size());
		MessageRecord[] messageRecords = new MessageRecord[size];

		// for from < -1 get the first x values, instead of the latest
		int i;
		if (params.from != -1 && params.from < 0) {
			for (i = 0; i < size; ++i) {
				messageRecords[i] = list.get(list.size() - size + i);
			}
		} else {
			// get the last x values
			for (i = 0; i < size; ++i) {
				messageRecords[i] = list.get(i);
			}
		}

		pendingRequests.decrementAndGet();
		return messageRecords;
	}

	/**
	 * For each valid reference record, binary-searches this message's file and buffer at the
	 * reference timestamp and copies the found record, restamped with the reference time so it
	 * lines up with the top-level samples. Invalid references are skipped, so the result may be
	 * shorter than the reference array. Any exception, including a missing file, is logged, and
	 * the records collected so far are returned.
	 */
	public MessageRecord[] getDependencyRecords(int msg, MessageRecord[] reference, boolean scale) {
		List<MessageRecord> cachedRecords = getMessageList(msg);

		pendingRequests.incrementAndGet();
		List<MessageRecord> list = new ArrayList<>();
		try (RandomAccessFile recordsFile = new RandomAccessFile(new File(System.getProperty("user.dir"), filePrefix + RECORD_DIR + File.separator + deviceName + File.separator + RECORD_FILE + msg + ".r"), "r");) {
			int len = getTotalLength(msg);
			for (MessageRecord messageRecord : reference) {
				if (!messageRecord.isValid()) {
					continue;
				}

				RecordBuffer recordBuffer = new RecordBuffer(recordsFile, cachedRecords, msg, len);
				long recordIndex = RecordBuffer.binarySearch(recordBuffer, len, messageRecord.getTimestamp(), -1);
				if (recordIndex >= 0) {
					MessageRecord r = recordBuffer.getRecord(recordIndex, scale);
					if (r != null) {
						r.setTimestamp(messageRecord.getTimestamp());
						list.add(r);
					}
				}
			}
		} catch (Exception e) {
			logger.error("exception while retrieving sample data: ", e);
		}

		MessageRecord[] data = new MessageRecord[list.size()];
		for (int i = 0; i < list.size(); ++i) {
			data[i] = list.get(i);
		}

		pendingRequests.decrementAndGet();
		return data;
	}

	/**
	 * Builds parameters with the given limit and scale and with to = -1, then delegates to
	 * getRecords; the callers in this class ask for the single newest record this way.
	 */
	public MessageRecord[] getLatestRecords(int msg, int limit, boolean scale) {
		RecordParameters params = new RecordParameters();
		params.limit = limit;
		params.scale = scale;
		params.to = -1;

		return getRecords(msg, params);
	}

	/**
	 * Wraps one parameter in a list and returns only its entry from the uncombined result map.
	 */
	public VariableRecord[] getVariableRecords(String parameter, RecordParameters params, Properties filters) {
		Map<String, VariableRecord[]> vars = getVariableRecords(new ArrayList(Arrays.asList(parameter)), params, filters, false);
		return vars.get(parameter);
	}

	/**
	 * In combine mode the result map holds a single ROOT entry whose records carry one tree per
	 * parameter.
	 */
	public VariableRecord[] getCombinedVariableRecords(List<String> parameters, RecordParameters params, Properties filters) {
		Map<String, VariableRecord[]> vars = getVariableRecords(parameters, params, filters, true);
		return vars.get(ROOT);
	}

	/**
	 * Borrows one device, gathers the union of the parameters' dependency messages and fetches
	 * records for each. It merges their timestamps into one sorted sample sequence. For each
	 * sample time it replays the matching record of every dependency into the device and reads
	 * each parameter's variable tree from it. Finally it applies averaging, interpolation and
	 * equidistant marking. The device is returned in the finally block, even on exceptions.
	 */
	public Map<String, VariableRecord[]> getVariableRecords(List<String> parameters, RecordParameters params, Properties filters, boolean combine) {
		lastAccess = System.currentTimeMillis();
		long start = System.currentTimeMillis();

		// limit data size requests
		if (params.limit > MessageStore.getMaxRecordCount()) {
			params.limit = MessageStore.getMaxRecordCount();
		}

		Device recordDevice = getSpareDevice();
		try {
		recordDevice.clearArguments();
		// The device cache is off when timestamps are calculated, so trees reflect the per-record
		// timestamps set below.
		recordDevice.setCacheEnabled(!params.calculateTimestamps);

		HashMap<Integer, MessageRecord[]> msg_sample_data = new HashMap<>();
		HashMap<Integer, MessageRecord> msg_previous_data = new HashMap<>();

		List<Integer> dependencyList = new ArrayList<>();

		// get a complete dependency list for all the parameters to retrieve. Timestamps also present here and used to fill updates later on
		for (String prm : parameters) {
			// An empty or null parameter yields every known message number, and first-seen order
			// is kept, so the first dependency of the first parameter becomes the reference in
			// scale mode.
			int[] deps = getDependencyList(prm, recordDevice);
			for (int i : deps) {
				if (!dependencyList.contains(i)) {
					dependencyList.add(i);
				}
			}
		}

		MessageRecord[] samples;

		// get the records for each of the dependencies
		for (int i = 0; i < dependencyList.size(); ++i) {
			int messageNumber = dependencyList.get(i);

			// In scale mode only the first dependency is sampled directly; the others are aligned
			// to its sample timestamps through getDependencyRecords.
			if (i == 0 || !params.scale) {
				samples = getRecords(messageNumber, params);
			} else {
				//'reference', non-top level values are fetched according to top-level var
				samples = getDependencyRecords(messageNumber, msg_sample_data.get(dependencyList.get(0)), params.scale);
			}
			if (samples != null) {
				msg_sample_data.put(messageNumber, samples);
			}

			// for from/to queries, get previous values so we can fill gaps if there is no data
			if (params.from > 0) {
				RecordParameters pms = new RecordParameters();
				pms.limit = 1;
				pms.to = params.from-1;
				MessageRecord[] prev_recs = getRecords(messageNumber, pms);
				if (prev_recs.length > 0) {
					msg_previous_data.put(messageNumber, prev_recs[0]);
				}
			}
		}

		// merge timestamp of all dependencies together. Used later to fill in non-changing values
		MessageRecord[] param_samples;
		// Several dependencies without scaling: the union of their timestamps is built, keeping
		// the first record seen for each time and dropping times rejected by isValidTimestamp.
		// Otherwise the first dependency's samples drive the loop directly.
		if (dependencyList.size() != 1 && !params.scale) {
			// merge all the timestamps of dependent messages
			HashMap<Long, MessageRecord> map = new HashMap<>();
			for (int dependentMessage : dependencyList) {
				samples = msg_sample_data.get(dependentMessage);
				if (samples != null) {
					for (MessageRecord rec: samples) {
						if (!map.containsKey(rec.getTimestamp()) && fileMessageStore.isValidTimestamp(rec.getTimestamp(), params)) {
							map.put(rec.getTimestamp(), rec);
						}
					}
				}
			}

			int i = 0;
			param_samples = new MessageRecord[map.size()];
			for (MessageRecord rec: map.values()) {
				param_samples[i] = rec;
				i++;
			}
			// Sorting by MessageRecord's natural order is what lets Arrays.binarySearch below find
			// matching positions in each dependency's array.
			Arrays.sort(param_samples);
		} else {
			param_samples = msg_sample_data.get(dependencyList.get(0));
		}

		Map<String, Variable> queryVariables = getQueryVariables(parameters);

		Map<String, List<VariableRecord>> recordBuffer = getRecordsBuffer(parameters, combine);

		// generate values according to all sample timestamps
		if (param_samples != null) {
			int pinx = 0;

			// for average calculations we have to go through all the data
			if (params.average && param_samples.length > params.limit) {
				params.limit = param_samples.length;
			}

			// When from is below -1, only the last limit samples are processed: with 100 samples
			// and limit 20, processing starts at index 80.
			if (param_samples.length > params.limit && params.from < -1) {
				pinx = param_samples.length - params.limit;
			}

			VariableRecord main = null;
			// With interpolation requested, up to twice the limit samples are processed before
			// interpolation reduces them.
			int limit = params.interpolate>0?params.limit*2:params.limit;

			for (int i = 0; i + pinx < param_samples.length && i < limit; ++i) {
				MessageRecord reference = param_samples[i+pinx];
				long tstamp = reference.getTimestamp();

				// An invalid reference sample yields invalid placeholder records with null values
				// (one per parameter, or one ROOT record), keeping the scale timestamp, so gaps
				// stay visible in the output.
				if (!reference.isValid()) {
					for (String parameter : parameters) {
						VariableScaleRecord r = new VariableScaleRecord(parameter, null, tstamp, reference.getCount());
						r.setValid(false);

						if (params.scale) {
							r.setScaleTimestamp(((MessageScaleRecord)reference).getScaleTimestamp());
						}

						if (!combine) {
							List<VariableRecord> records = recordBuffer.get(parameter);
							records.add(r);
						}
					}

					if (combine) {
						VariableScaleRecord r = new VariableScaleRecord(ROOT, null, tstamp, reference.getCount());
						r.setValid(false);

						recordBuffer.get(ROOT).add(r);
					}

					continue;
				}

				for (Map.Entry<Integer, MessageRecord[]> entry : msg_sample_data.entrySet()) {
					int rec_msg = entry.getKey();
					MessageRecord[] rec_data = entry.getValue();
					MessageRecord match_record = null;

					if (rec_data.length <= 0) {
						if (params.from > 0) {
							match_record = msg_previous_data.get(rec_msg);
						}
					} else {
						// Arrays.binarySearch returns -(insertion point)-1 when there is no exact
						// match, and abs-2 turns that into the index of the last record before the
						// sample: a result of -4 (insertion point 3) becomes 2. If nothing
						// precedes the sample, the index ends up at -1.
						int inx = rec_data == param_samples ? i + pinx : Arrays.binarySearch(rec_data, reference);
						if (inx < 0) {
							inx = Math.abs(inx)-2;
						}

						// No earlier record: for from > 0 the pre-range record is used if there is
						// one, otherwise, for from >= -1, the first record. For from < -1 the
						// index stays negative and nothing is replayed for this dependency.
						if (inx < 0) {
							if (params.from >= -1) {
								if (params.from > 0) {
									match_record = msg_previous_data.get(rec_msg);
								}
								inx = 0;
							}
						}

						if (match_record == null && inx >= 0) {
							match_record = rec_data[inx];
						}
					}

					// The matching record is fed to the borrowed device as an update, so
					// getVariableTree below can decode variables from the raw arguments.
					if (match_record != null && match_record.isValid()) {
						Message up = new Message(rec_msg, null, match_record.getArgs(), MessageFlags.MID_UPDATE);
						if (params.calculateTimestamps) {
							up.setLastUpdated(match_record.getTimestamp());
						}

						//update  devices
						recordDevice.put(up, null);
					}
				}

				//Create root node
				SNTreeNode rootNode = new SNTreeNode(new Variable(ROOT, null, null, Variable.Type.STRUCTURE));

				for (String parameter : parameters) {
					SNTreeNode vals = recordDevice.getVariableTree(queryVariables.get(parameter), filters);

					if (vals != null) {
						vals.getUserObject().setTimestamp(tstamp);
						if (combine) {
							rootNode.add(vals);
						}

						VariableScaleRecord r = new VariableScaleRecord(parameter, vals, tstamp, reference.getCount());

						// Averaging expects ReferenceRecord samples: a record without a reference
						// becomes the current main record, and later records point to that main
						// record for processAverageRecords.
						if (params.average) {
							MessageRecord ref = ((ReferenceRecord)reference).getReference();
							if (ref == null) {
								main = r;
								r.setReferenceRecord(null);
							} else if (main != null) {
								r.setReferenceRecord(main);
							}
						} else if (params.scale) {
							MessageScaleRecord scaleRecord = (MessageScaleRecord) reference;
							// A zero-count scale record followed by a next record copies that
							// record's count; processEquidistantSamples uses it to decide how many
							// records in the zero run to mark.
							if (scaleRecord.getCount() == 0 && scaleRecord.getNextRecord() != null) {
								r.setNextRecCount(scaleRecord.getNextRecord().getCount());
							}
							r.setScaleTimestamp(scaleRecord.getScaleTimestamp());
						}

						if (!combine) {
							List<VariableRecord> records = recordBuffer.get(parameter);
							records.add(r);
						}
					}
				}
				if (combine) {
					recordBuffer.get(ROOT).add(new VariableScaleRecord(ROOT, rootNode, tstamp, reference.getCount()));
				}
			}
		}

		Map<String, VariableRecord[]> resultMap = new HashMap<>();

		// Each buffer entry is turned into an array and, depending on the flags, averaged,
		// interpolated and given equidistant marks, in that order.
		for (Map.Entry<String, List<VariableRecord>> entry : recordBuffer.entrySet()) {
			List<VariableRecord> records = recordBuffer.get(entry.getKey());

			VariableRecord[] return_data;

			if (params.average) {
				return_data = RecordCalculationUtils.processAverageRecords(records, params.average_limit);
			} else {
				return_data = records.toArray(new VariableRecord[records.size()]);
			}

			if (params.scale) {
				if (params.interpolate > 0) {
					return_data = fileMessageStore.processLinearInterpolation(return_data, params.interpolate);
				}
				return_data = processEquidistantSamples(return_data);
			}

			resultMap.put(entry.getKey(), return_data);
		}

		long end = System.currentTimeMillis();
		String s = parameters.stream().map(Object::toString)
				.collect(Collectors.joining(","));

		logger.debug(String.format("%d REQUEST duration: %d ms params: %s from: %d to: %d limit %d", end, end-start, s, params.from, params.to, params.limit));

		return resultMap;
		} finally {
			freeSpareDevice(recordDevice);
		}
	}

	/**
	 * Works under the buffer's lock. When the last two buffered records have equal arguments it
	 * returns the earlier timestamp, because putMessage folds repeats into the last record's
	 * count. For [A@100, A@200] it returns 100. With one buffered record its time is returned;
	 * with none, the newest record on disk; and with no record at all, 0.
	 */
	public long getLastUpdated(int msg) {
		List<MessageRecord> a = getMessageList(msg);
		synchronized (a) {
			if (a.size() > 1) {
				MessageRecord last = a.get(a.size() - 1);
				MessageRecord prelast = a.get(a.size() - 2);

				//two same values are inserted, optimization was performed
				if (last.equalsArgs(prelast.getArgs())) {
					return prelast.getTimestamp();
				}

				return last.getTimestamp();
			} else if (a.size() == 1) {
				return a.get(0).getTimestamp();
			}

			MessageRecord[] rec = getLatestRecords(msg, 1, false);
			if (rec.length > 0) {
				return rec[0].getTimestamp();
			}

			return 0;
		}
	}

	/**
	 * Takes the newest update time across all messages the parameter depends on; a null or empty
	 * parameter covers every known message, and 0 is returned when there are none.
	 */
	public long getLastUpdated(String parameter) {
		return Arrays.stream(getDependencyList(parameter, null)).mapToLong(this::getLastUpdated).max().orElse(0);
	}

	/**
	 * Only message numbers that have an in-memory buffer are deleted one by one and counted; the
	 * device's storage is then handed to deleteOnFileSystem.
	 */
	public long deleteAllRecords() {
		lastAccess = System.currentTimeMillis();
		long count = 0;
		for (Integer key : entries.keySet()) {
			count += deleteRecords(key, true, false);
		}

		FileMessageStore.deleteOnFileSystem(deviceName);
		return count;
	}

	/**
	 * Returns the number of records removed from the file, computed as file length divided by
	 * record size. With a 4-byte payload the size is 13+4=17 bytes, so a 170-byte file counts 10.
	 * When deleteMemory is false, buffered records are marked unsynced so the next sync writes
	 * them into the new file. A failed delete counts 0, and leaveEmptyFile recreates an empty
	 * file.
	 */
	public long deleteRecords(int msg, boolean deleteMemory, boolean leaveEmptyFile) {
		lastAccess = System.currentTimeMillis();
		try {
			File file = new File(System.getProperty("user.dir"), filePrefix + RECORD_DIR + File.separator + deviceName + File.separator + RECORD_FILE + msg + ".r");
			List<MessageRecord> list = getMessageList(msg);
			if (deleteMemory) {
				list.clear();
			} else {
				for (MessageRecord entry : list) {
					entry.setSync(false);
				}
			}

			long num = 0;
			if (file.exists()) {
				long len = file.length();
				num = file.delete() ? len / getTotalLength(msg) : 0;
			}

			if (leaveEmptyFile) {
				initRecordFile(msg);
			}

			return num;
		} catch (Exception e) {
			logger.error(e);
			Notification.report("FileMessageStore", Severity.WARNING, "Exception while deleting message data: " + e.getMessage());
		}

		return 0;
	}

	/**
	 * Synchronized so periodic, triggered and shutdown syncs never interleave their writes. A
	 * non-forced call with reads pending retries after 1 second, always with params=true. Each
	 * record is appended as timestamp, count, one length byte and the argument bytes. An exception
	 * on one message is logged and reported, and the remaining messages are still written.
	 */
	public synchronized void syncData(boolean params, boolean force) {
		logger.debug("Sync data for "+ deviceName + " force: " + force);
		if (pendingRequests.get() > 0 && !force) {
			logger.debug("Sync data SCHEDULE for "+ deviceName + " force: " + force);
			DefaultScheduledExecutor.getExecutor().schedule(()->{
				syncData(true, false);
			}, 1, TimeUnit.SECONDS);
			return;
		}

		// Recreates the device directory and reloads parameters if the directory has disappeared,
		// before any file is opened for appending.
		checkRecordDirectory(true);
		if (params) {
			// Parameters are rewritten when the directory state is not yet synced, a
			// running-device description differs from the stored one, or a message length has
			// changed.
			if (!directorySync || getUpdatedDescriptionCount() > 0 || !lengthSync) {
				saveParameters(directorySync);
			}
		}

		for (Integer key : entries.keySet()) {
			List<MessageRecord> list = getMessageList(key);
			try (FileOutputStream fos = new FileOutputStream(new File(System.getProperty("user.dir"), filePrefix + RECORD_DIR + File.separator + deviceName + File.separator + RECORD_FILE + key + ".r"), true)) {
				synchronized (list) {
					for (MessageRecord m : list) {
						if (!m.isSync()) {
							fos.write(ByteUtil.toByta(m.getTimestamp()));
							fos.write(ByteUtil.toByta(m.getCount()));
							fos.write(m.getLength());
							fos.write(m.getArgs());

							m.setSync(true);
						}
					}
					// The buffer is emptied under its lock after writing, so a putMessage add
					// waits instead of slipping in between the write and the clear.
					list.clear();
				}

				fos.flush();
			} catch (Exception e) {
				logger.error(e);
				Notification.report("FileMessageStore", Severity.WARNING, "Exception while storing message data: " + e.getMessage());
			}
		}

	}

	/**
	 * Marks r records spread evenly over the list, from index 0 to the last one, by setting their
	 * count to 1, with the remainder spread over the first steps. For n=10 and r=4 it marks 0, 3,
	 * 6 and 9; for n=11 and r=4 it marks 0, 4, 7 and 10. r=1 would divide by zero.
	 */
	static void fillIndexes(List<VariableRecord> recs, int r) {
		int n = recs.size();
		int quotient = (n-1)/(r-1);    // quotient of (n-1)/(r-1)
		int remainder = (n-1)%(r-1);  // remainder of (n-1)/(r-1)
		int index = 0;
		do {
			recs.get(index).setCount(1);
			index += quotient + ((remainder-->0)?1:0);
		} while (index < n);
	}

	/**
	 * Borrowing and returning one device right away loads it through getSpareDevice, so later
	 * requests start with a loaded pooled device.
	 */
	void init() {
		//create at least one pooled instance
		devicePool = new DevicePool(1);
		Device dev = getSpareDevice();
		freeSpareDevice(dev);
	}

	/**
	 * Walks the records from last to first. Each run of zero-count records is collected, and the
	 * next-record count of the first one met, minus one, gives how many of them to mark through
	 * processZeroVariables. Non-zero records whose scale timestamp lies in the future are cleared
	 * and marked invalid.
	 */
	private VariableRecord[] processEquidistantSamples(VariableRecord[] data) {
		boolean zero = false;
		int remainingCount = 0;
		int zeroCount = 0;

		long now = System.currentTimeMillis();

		List<VariableRecord> zeroVars = new ArrayList<>();
		for (int i = data.length-1; i>= 0; --i) {
			VariableScaleRecord rec = (VariableScaleRecord) data[i];
			if (rec.getCount() == 0) {
				if (!zero) {
					zero = true;
					remainingCount = rec.getNextRecCount() - 1;
				}

				zeroVars.add(rec);
			} else {
				if (zero) {
					processZeroVariables(zeroVars, remainingCount);

					zeroVars.clear();
					zero = false;
					remainingCount = 0;
				}

				if (rec.getScaleTimestamp() > now) {
					rec.setValue(null);
					rec.setCount(0);
					rec.setValid(false);
				}
			}
		}

		if (zero) {
			processZeroVariables(zeroVars, remainingCount);
		}

		return data;
	}

	/**
	 * A sample count of 0 marks nothing, and counts above the run size are capped. A count of 1
	 * marks the middle record (index 2 of 5). A count equal to the size, or a run shorter than 2,
	 * marks the first count records. Otherwise fillIndexes spreads the marks.
	 */
	private static void processZeroVariables(List<VariableRecord> recs, int sampleCount) {
		int size = recs.size();

		if (sampleCount == 0) {
			return;
		}

		if (sampleCount > size) {
			sampleCount = size;
		}

		// take the middle one between the next set of samples
		if (sampleCount == 1) {
			recs.get(size/2).setCount(1);
		} else if (sampleCount == size || size < 2) {
			for (int i = 0; i < sampleCount; ++i) {
				recs.get(i).setCount(1);
			}
		} else {
			fillIndexes(recs, sampleCount);
		}
	}

	/**
	 * Builds one STRUCTURE query variable per parameter name, used as the lookup key for
	 * getVariableTree.
	 */
	private Map<String, Variable> getQueryVariables(List<String> parameters) {
		Map<String, Variable> map = new HashMap<>();
		for (String param : parameters) {
			map.put(param, new Variable(param, 0, null, Variable.Type.STRUCTURE));
		}

		return map;
	}
	/**
	 * Combine mode collects everything under ROOT, otherwise one list per parameter;
	 * getVariableRecords appends to exactly these keys.
	 */
	private Map<String, List<VariableRecord>> getRecordsBuffer(List<String> parameters, boolean combine)	{
		Map<String, List<VariableRecord>> map = new HashMap<>();
		if (combine) {
			map.put(ROOT, new ArrayList<>());
		} else {
			for (String param : parameters) {
				map.put(param, new ArrayList<>());
			}
		}
		return map;
	}

	/**
	 * Loads a borrowed device only the first time; callers must return it through freeSpareDevice.
	 */
	private Device getSpareDevice() {
		Device recDevice = devicePool.borrowObject();
		if (!recDevice.isFinishedLoading()) {
			loadRecordDevice(recDevice);
		}
		return recDevice;
	}

	/**
	 * Fits incoming arguments to the known length. Shorter arguments are padded up to it, taking
	 * the tail from the last buffered record if there is one and leaving zeros otherwise: with
	 * length 6 and 4 incoming bytes, bytes 4 and 5 come from the previous record. Longer arguments
	 * are rejected when a positive length is known. When the known length is 0 or -1, the new
	 * length is adopted and marked for saving.
	 */
	private byte[] putMessageProcessArgs(int messageNumber, byte[] args, List<MessageRecord> messageList) {
		if (args == null) {
			return null;
		}

		byte[] argsToProcess = args;
		// Callers check containsKey first, because unboxing a missing length would throw.
		int existingLength = lengths.get(messageNumber);
		// shorter arguments are padded with the remaining bytes of the previous record
		if (existingLength > argsToProcess.length) {
			logger.warn("message lengths do not match, using smaller one, {} : original: {}, incoming {}", messageNumber, existingLength, argsToProcess.length);

			byte[] newArgs = new byte[existingLength];
			System.arraycopy(argsToProcess, 0, newArgs, 0, argsToProcess.length);

			//copy remaining bytes from previous, if available
			if (!messageList.isEmpty()) {
				MessageRecord previous = messageList.get(messageList.size() - 1);
				byte[] previousArgs = previous.getArgs();
				System.arraycopy(previousArgs, argsToProcess.length, newArgs, argsToProcess.length, previousArgs.length - argsToProcess.length);
			}

			argsToProcess = newArgs;
		} else if (existingLength < argsToProcess.length) {
			if (existingLength > 0) {
				logger.warn("message lengths do not match: {} : {} -> {}", messageNumber, existingLength, argsToProcess.length);
				return null;
			} else {
				logger.debug("Updating length for: " + messageNumber + " len: " + argsToProcess.length + " existing: " + existingLength);
				lengths.put(messageNumber, argsToProcess.length);
				lengthSync = false;
			}
		}

		return argsToProcess;
	}

	private void freeSpareDevice(Device dev) {
		devicePool.returnObject(dev);
	}

	/**
	 * Borrows and returns a pooled device only when the caller did not pass one.
	 */
	private int[] getDependencyList(String parameter, Device device) {
		Device recordDevice = device;

		boolean freeSpareDevice = false;
		if (recordDevice == null) {
			recordDevice = getSpareDevice();
			freeSpareDevice = true;
		}

		int[] depend;
		if (parameter == null || parameter.length() == 0) {
			depend = lengths.keySet().stream().mapToInt(i->i).toArray();
		} else {
			depend = recordDevice.getMessageDependencyList(parameter, true, false);
		}

		if (freeSpareDevice)  {
			freeSpareDevice(recordDevice);
		}

		return depend;
	}

	/**
	 * Creates the buffer for a message number on first use, so every message number always has a
	 * list.
	 */
	private List<MessageRecord> getMessageList(int msg) {
		if (!entries.containsKey(msg)) {
			entries.put(msg, Collections.synchronizedList(new ArrayList<>()));
		}

		return entries.get(msg);
	}

	/**
	 * Reads samples through a RecordBuffer sized to the message's on-disk record length, using
	 * scale sampling or plain sampling. A missing file or any other exception is logged, and the
	 * samples gathered so far are returned.
	 */
	private List<MessageRecord> loadSamplesFromFile(int msg, RecordParameters params, List<MessageRecord> recordsCache) {
		List<MessageRecord> list = new ArrayList<>();

		try (RandomAccessFile recordsFile = new RandomAccessFile(new File(System.getProperty("user.dir"), filePrefix + RECORD_DIR + File.separator + deviceName + File.separator + RECORD_FILE + msg + ".r"), "r");) {

			RecordBuffer buff = new RecordBuffer(recordsFile, recordsCache, msg, getTotalLength(msg));

			if (params.scale) {
				RecordCalculationUtils.loadScaleSamples(buff, params, list);
			} else {
				RecordCalculationUtils.loadSamples(buff, params, list);
			}
		} catch (Exception e) {
			logger.warn("Exception while retrieving sample data: " + e.getMessage());
		}

		return list;
	}

	/**
	 * Resolves the directory against user.dir. An existing directory passes; a missing one is
	 * created with mkdirs only when create is true, and a failure is reported and returns false.
	 */
	private boolean checkDir(String directory, boolean create) {
		File dir = new File(System.getProperty("user.dir"), directory);
		if (!dir.exists()) {
			if (create) {
				if (!dir.mkdirs()) {
					Notification.report(deviceName, Severity.WARNING, "Unable to create access storage for device "+ directory);
					return false;
				}
			} else {
				logger.warn("Unable to access storage for device  "+ directory);
				Notification.report(deviceName, Severity.WARNING, "Unable to access storage for device  "+ directory);
				return false;
			}
		}

		return true;
	}

	/**
	 * Runs only when the device directory is gone: it recreates the directory and runs loadLengths
	 * again, which recreates the parameters file.
	 */
	private void checkRecordDirectory(boolean create) {
		String directory = filePrefix + RECORD_DIR + File.separator + deviceName;
		File dir = new File(System.getProperty("user.dir"), directory);
		if (!dir.exists()) {
			checkDir(directory, create);
			loadLengths(); //reset message lengths and descriptions
		}
	}

	/**
	 * Creates an empty parameters file if it is missing and saves parameters while the file is
	 * empty or the directory state is not synced. It then parses the file and fills lengths and
	 * descriptions from the "messages" object, and returns validFile. Exceptions are reported, and
	 * the current validFile is returned.
	 */
	private synchronized boolean loadLengths() {
		try {
			boolean exists = true;
			boolean res = false;
			File file = new File(System.getProperty("user.dir"), filePrefix + RECORD_DIR + File.separator + deviceName + File.separator + PARAMETERS_FILE);
			if (!file.exists()) {
				exists = false;
				res = file.createNewFile();
			}

			boolean empty = file.length() == 0;
			if (empty || !directorySync) {
				directorySync = saveParameters(directorySync);
			}
			empty = file.length() == 0;

			ObjectMapper mapper = new ObjectMapper();
			mapper.configure(JsonParser.Feature.ALLOW_BACKSLASH_ESCAPING_ANY_CHARACTER, true); //recognize null characters following backslash

			ObjectNode rootNode = null;
			if (!empty) {
				try {
					JsonNode node = mapper.readValue(file, JsonNode.class);

					if (node.isObject()) {
						rootNode =  (ObjectNode)node;
					}
				} catch (JsonMappingException e) {
					logger.warn(" mapping error " + exists + " res  "+ res + " " + this.hashCode() + " empty: "+empty);
					logger.warn(e.getStackTrace());
					// there is an error with the file content
					Notification.report(deviceName, Severity.ERROR, "JsonMappingException while parsing device parameter file: " + e.getMessage());
				} catch (JsonParseException e) {
					Notification.report(deviceName, Severity.ERROR, "JsonParseException while parsing device parameter file: " + e.getMessage());
				} catch (IOException e) {
					Notification.report(deviceName, Severity.ERROR, "IOException while parsing device parameter file: " + e.getMessage());
				}
			}

			if (rootNode != null) {
				validFile = true; //file exists and is valid

				JsonNode msgnode = rootNode.get(MESSAGE_NODE);
				Iterator<Map.Entry<String, JsonNode>> iter = msgnode.fields();
				while (iter.hasNext()) {
					Map.Entry<String, JsonNode> entry = iter.next();

					String numkey = entry.getKey();
					// Message keys must be decimal integers; a non-numeric key throws and ends the
					// load through the outer catch.
					int num = Integer.parseInt(numkey);

					JsonNode numnode = entry.getValue();
					JsonNode lengthNode = numnode.get(LENGTH_NODE);
					if (lengthNode != null && lengthNode.isInt()) {
						int len = lengthNode.asInt();
						lengths.put(num, len);
					}

					JsonNode descNode = numnode.get(DESCRIPTION_NODE);
					if (descNode != null && descNode.isTextual()) {
						descriptions.put(num, descNode.textValue());
					}
				}

				// Message numbers must run without gaps from 0: keys {0,1,3} give a size of 3, 2
				// is missing, and the device is reported inconsistent.
				for (int i = 0; i < lengths.size(); ++i) {
					if (!lengths.containsKey(i)) {
						Notification.report(deviceName, Severity.ERROR, "Inconsistent device " + deviceName + " detected, missing msg " + i);
						return false;
					}
				}

			} else {
				validFile = false;
			}
		} catch (Exception e) {
			logger.warn(e);
			Notification.report(deviceName, Severity.ERROR, e.getClass() + " while parsing configuration file: " + e.getMessage());
		}

		return validFile;
	}

	/**
	 * Returns the description text stored under message key num in a messages node, or null when
	 * the key or its description is missing.
	 */
	private String getDescription(JsonNode msgNode, String num) {
		if (msgNode != null && msgNode.has(num)) {
			JsonNode descNode = msgNode.get(num).get(DESCRIPTION_NODE);
			if (descNode != null) {
				return descNode.textValue();
			}
		}

		return null;
	}


	/**
	 * Needs the device manager and a running device with this name, otherwise it returns false.
	 * When that device has finished loading, its descriptions and lengths are copied in and an
	 * empty record file is created for each known message. The file is written only when it is
	 * empty or the device is loaded, and the loaded state is returned.
	 */
	private synchronized boolean saveParameters(boolean checkSync) {
		if (FileMessageStore.deviceManager == null) {
			return false;
		}

		Device dev = FileMessageStore.deviceManager.getDevice(deviceName);
		int modifyCount = 0;
		if (dev != null) {
			boolean loaded = dev.isFinishedLoading();
			if (loaded) {
				modifyCount = loadRecordsFromRunningDevice(null, dev);
				lengths.forEach((key, value)->initRecordFile(key));
			}

			DeviceParameterStore deviceParameterStore = new DeviceParameterStore(
					deviceName,
					FileMessageStore.deviceManager.isVirtual(dev),
					FileMessageStore.deviceManager.getOwner(dev),
					lengths,
					descriptions);

			try {
				File parmFile = new File(System.getProperty("user.dir"), RECORD_DIR + File.separator + deviceName + File.separator + PARAMETERS_FILE);
				boolean empty = parmFile.length() == 0;
				if (empty || loaded) {
					deviceParameterStoreWriter.writeValue(parmFile, deviceParameterStore);
				}
			} catch (IOException e) {
				logger.error(e);
			}

			lengthSync = true;

			return loaded; //directorySync is initially false and must always save here if devices is still loading for detecting modifications
		}

		return false;
	}

	/**
	 * Counts running-device descriptions that differ from the stored ones; messages with no stored
	 * description are not counted.
	 */
	private int getUpdatedDescriptionCount() {
		if (FileMessageStore.deviceManager == null) {
			return 0;
		}

		Device dev = FileMessageStore.deviceManager.getDevice(deviceName);
		int modifyCount = 0;
		if (dev != null && dev.isFinishedLoading()) {
			Map<Integer,byte[]> descs = dev.getDescriptions();
			for (Map.Entry<Integer, byte[]> entry : descs.entrySet()) {
				int key = entry.getKey();
				String desc = new String(entry.getValue());
				String recordDesc = descriptions.get(key);

				if (recordDesc != null && !recordDesc.equals(desc)) {
					++modifyCount;
				}
			}
		}

		return modifyCount;
	}

	/**
	 * Messages with no known length give STATIC_LENGTH alone, which is 13 bytes.
	 */
	private int getTotalLength(int msg) {
		return STATIC_LENGTH + lengths.getOrDefault(msg, 0);
	}

	/**
	 * Fills a record device from the running device when it has finished loading; if nothing was
	 * loaded that way, the stored description strings are used instead. Auto-loading is turned off
	 * and description parsing is paused while filling, then parsing is re-enabled and the device
	 * is marked loaded.
	 */
	private Device loadRecordDevice(Device recDevice) {
		recDevice.setAutoLoad(false);
		recDevice.disableDescriptionParsing(1000);

		if (FileMessageStore.deviceManager != null) {
			Device runningDevice = FileMessageStore.deviceManager.getDevice(deviceName);
			if (runningDevice != null && runningDevice.isFinishedLoading()) {
				loadRecordsFromRunningDevice(recDevice, runningDevice);
			}
		}

		if (recDevice.getLoadedMessageCount() == 0) {
			descriptions.forEach((key, value)-> recDevice.put(new Message(key, value.getBytes(), null, MessageFlags.MID_UPDATE), null));
		}

		recDevice.enableDescriptionParsing();
		recDevice.setLoaded(true);
		return recDevice;
	}

	/**
	 * Mutable holder that lets the forEach lambda below count changes, since lambdas cannot assign
	 * captured locals.
	 */
	private class Count {
		public int count;

		Count(int init) { count = init; }
	}
	/**
	 * For each running-device description, it optionally puts the description into recDevice,
	 * overwrites the stored description and counts changes. For messages with no known length it
	 * also records the argument length, or -1 when no arguments have been read yet. It returns the
	 * number of descriptions that changed.
	 */
	private int loadRecordsFromRunningDevice(Device recDevice, Device runningDevice) {
		Count c = new Count(0);

		runningDevice.getDescriptions().forEach((messageNumber, description)-> {
			if (recDevice != null) {
				recDevice.put(new Message(messageNumber,  description, null, MessageFlags.MID_UPDATE), null);
			}

			String existingDesc = descriptions.get(messageNumber);
			String newDesc = new String(description);
			descriptions.put(messageNumber,  newDesc);
			if (existingDesc != null && !existingDesc.equals(newDesc)) {
				c.count++;
			}

			if (!lengths.containsKey(messageNumber)) {
				Message m = runningDevice.get(messageNumber, null);
				if (m != null) {
					byte[] args = m.getArgs();

					// value may not be initialized (variable may have never been read yet)
					lengths.put(messageNumber, args != null ? args.length : -1);
				}
			}
		});

		return c.count;
	}

	/**
	 * Returns true only when the file was newly created; an existing file or a failed creation
	 * returns false, and failures are reported.
	 */
	private boolean initRecordFile(int msg) {
		File file = new File(System.getProperty("user.dir"), filePrefix + RECORD_DIR + File.separator + deviceName + File.separator + RECORD_FILE + msg + ".r");

		if (!file.exists()) {
			try {
				return file.createNewFile();
			} catch (IOException e) {
				Notification.report(deviceName, Severity.WARNING, "Exception while initializing record file: " + e.getMessage());
			}
		}

		return false;
	}
}
