/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package jirastandin;

import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.customfields.option.Options;
import com.atlassian.jira.issue.fields.config.FieldConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/** The options of select fields, per field configuration, with ids from 10000 up. */
public class FieldOptions implements OptionsManager {
	private final Map<Long, StandInOption> options = new LinkedHashMap<Long, StandInOption>();
	private final AtomicLong ids = new AtomicLong(10000);

	public synchronized Options getOptions(FieldConfig config) {
		List<Option> found = new ArrayList<Option>();
		if (config != null) {
			for (StandInOption option : options.values()) {
				if (sameConfig(option.config, config)) {
					found.add(option);
				}
			}
		}
		Collections.sort(found, new Comparator<Option>() {
			public int compare(Option a, Option b) {
				int bySequence = a.getSequence().compareTo(b.getSequence());
				return bySequence != 0 ? bySequence : a.getOptionId().compareTo(b.getOptionId());
			}
		});
		return new StandInOptions(this, config, found);
	}

	static boolean sameConfig(FieldConfig a, FieldConfig b) {
		return a.getId().equals(b.getId()) && String.valueOf(a.getFieldId()).equals(String.valueOf(b.getFieldId()));
	}

	public synchronized Option createOption(FieldConfig config, Long parentOptionId, Long sequence, String value) {
		if (config == null) {
			throw new IllegalArgumentException("an option needs a field configuration");
		}
		StandInOption parent = parentOptionId == null ? null : options.get(parentOptionId);
		StandInOption option = new StandInOption(ids.getAndIncrement(), config, parent, sequence == null ? 0L : sequence, value);
		options.put(option.id, option);
		return option;
	}

	public synchronized void enableOption(Option option) {
		StandInOption stored = options.get(option.getOptionId());
		if (stored != null) {
			stored.disabled = false;
		}
	}

	public synchronized void disableOption(Option option) {
		StandInOption stored = options.get(option.getOptionId());
		if (stored != null) {
			stored.disabled = true;
		}
	}

	public synchronized Option findByOptionId(Long optionId) {
		return optionId == null ? null : options.get(optionId);
	}

	/** Deletes the option and the options under it. */
	public synchronized void removeOption(Option option) {
		List<Long> removed = new ArrayList<Long>();
		removed.add(option.getOptionId());
		for (StandInOption candidate : options.values()) {
			if (candidate.parent != null && candidate.parent.id.equals(option.getOptionId())) {
				removed.add(candidate.id);
			}
		}
		for (Long id : removed) {
			options.remove(id);
		}
	}

	/** Deletes every option of the configuration. */
	public synchronized void removeOptions(FieldConfig config) {
		for (Option option : getOptions(config)) {
			options.remove(option.getOptionId());
		}
	}

	/** An option: equal to another option of the same id; toString gives the value. */
	static class StandInOption implements Option {
		final Long id;
		final FieldConfig config;
		final StandInOption parent;
		final Long sequence;
		volatile String value;
		volatile boolean disabled;

		StandInOption(Long id, FieldConfig config, StandInOption parent, Long sequence, String value) {
			this.id = id;
			this.config = config;
			this.parent = parent;
			this.sequence = sequence;
			this.value = value;
		}

		public Long getOptionId() {
			return id;
		}

		public String getValue() {
			return value;
		}

		public void setValue(String value) {
			this.value = value;
		}

		public Long getSequence() {
			return sequence;
		}

		public Boolean getDisabled() {
			return disabled;
		}

		public Option getParentOption() {
			return parent;
		}

		public FieldConfig getRelatedFieldConfig() {
			return config;
		}

		/** The option is the stored one, so its changes are already kept. */
		public void store() {
		}

		@Override
		public boolean equals(Object other) {
			return other instanceof Option && id.equals(((Option) other).getOptionId());
		}

		@Override
		public int hashCode() {
			return id.hashCode();
		}

		@Override
		public String toString() {
			return value;
		}
	}

	/** The options of one configuration, as read. */
	static class StandInOptions extends ArrayList<Option> implements Options {
		private static final long serialVersionUID = 1L;
		private final transient FieldOptions manager;
		private final transient FieldConfig config;

		StandInOptions(FieldOptions manager, FieldConfig config, List<Option> options) {
			super(options);
			this.manager = manager;
			this.config = config;
		}

		public Option getOptionForValue(String value, Long parentOptionId) {
			for (Option option : this) {
				Long parent = option.getParentOption() == null ? null : option.getParentOption().getOptionId();
				if (option.getValue() != null && option.getValue().equals(value)
						&& (parentOptionId == null ? parent == null : parentOptionId.equals(parent))) {
					return option;
				}
			}
			return null;
		}

		public Option getOptionById(Long optionId) {
			for (Option option : this) {
				if (option.getOptionId().equals(optionId)) {
					return option;
				}
			}
			return null;
		}

		public FieldConfig getRelatedFieldConfig() {
			return config;
		}

		public void removeOption(Option option) {
			manager.removeOption(option);
			remove(option);
		}
	}
}
