package soldelix.openshop.core.config.module;

/**
 * A module stored in the database: the folder of its migration scripts, relative to the modules
 * path, and the version of the last script applied.
 */
public class Module {

	/**
	 * Boxed, so the id can be null. The int and boolean fields default to 0 and false.
	 */
	private Long id;
	private String name;
	private String migrationFilePath;
	/**
	 * Stays at its old value when a module's migration fails, as the failing-module test checks.
	 */
	private int migrationVersion;
	private boolean technicalModule;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getMigrationFilePath() {
		return migrationFilePath;
	}

	public void setMigrationFilePath(String migrationFilePath) {
		this.migrationFilePath = migrationFilePath;
	}

	public int getMigrationVersion() {
		return migrationVersion;
	}

	public void setMigrationVersion(int migrationVersion) {
		this.migrationVersion = migrationVersion;
	}

	public boolean isTechnicalModule() {
		return technicalModule;
	}

	public void setTechnicalModule(boolean technicalModule) {
		this.technicalModule = technicalModule;
	}

}
