import org.springframework.context.support.FileSystemXmlApplicationContext;

/**
 * Starts the Spring context of the given bean file; MigrationUpdater migrates the modules while it
 * starts.
 */
public class Migrate {

	public static void main(String[] args) {
		// args[0] is the bean file path. Closing right after start-up ends the run.
		new FileSystemXmlApplicationContext(args[0]).close();
	}

}
