package ch.hin.hinac2.utils;

public class ModuleUtils {

    private ModuleUtils() {
    }

    public static boolean isModulePresent(String moduleName) {
        // Only modules in the boot layer count; child layers and the class path give false.
        return ModuleLayer.boot().findModule(moduleName).isPresent();
    }
}
