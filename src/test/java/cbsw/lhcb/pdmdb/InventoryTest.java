/*
 * Exercises the inventory round trip against a temporary copy of config/PDMDB-Inventory.xml.
 * loadInventory reads the copy, and identify takes an identifier typed into a dialog answered
 * through Rig.answer. scan then fills the current element's fields from further dialogs, and
 * writeInventory writes an Inventory- file whose text is checked. The static inventory is set to
 * null first so that an earlier load cannot carry over.
 */
package cbsw.lhcb.pdmdb;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class InventoryTest {
	@Test
	void loadIdentifyScanAndWrite() throws Exception {
		Path folder=Files.createTempDirectory(Files.createDirectories(Rig.data),"inventory");
		Files.copy(Path.of("config/PDMDB-Inventory.xml"),folder.resolve("PDMDB-Inventory.xml"));
		TesterSequence.inventory=null;
		TesterSequence.loadInventory(new String[]{folder.toString()});
		// The lower-case "r00001" comes back upper-cased, both in the reply and in the
		// assemblyDate attribute.
		assertEquals("OK|TesterSequence.identify|pdmdb=R00001",Rig.answer(()->TesterSequence.identify(new String[0]),Rig.typed("r00001")));
		assertEquals("R00001",TesterSequence.currentElement.getAttribute("assemblyDate"));
		// Five dialogs are answered; the written line below shows the lower-case TC code stored
		// upper-cased, "4RXCAMDBDT9" leaving dtm1 empty, and the fifth code in dtm2.
		Rig.answer(()->TesterSequence.scan(new String[0]),Rig.typed("4RXCAMDBR10012"),Rig.typed("4rxcamdbtc0001"),
			Rig.typed("4RXCAMDBDT0001"),Rig.typed("4RXCAMDBDT9"),Rig.typed("4RXCAMDBDT0003"));
		assertEquals("OK|TesterSequence.identify|pdmdb=H00042",Rig.answer(()->TesterSequence.identify(new String[0]),Rig.typed("H00042")));
		TesterSequence.writeInventory(new String[]{folder.toString()});
		String written;
		try (var files=Files.list(folder)) {
			written=Files.readString(files.filter(f->f.toString().contains("Inventory-")).findFirst().get());
		}
		assertTrue(written.contains("assemblyDate=\"R00001\" comments=\"\" dtm0=\"4RXCAMDBDT0001\" dtm1=\"\" dtm2=\"4RXCAMDBDT0003\" location=\"Cambridge\" serialNumber=\"4RXCAMDBR10012\" tcm=\"4RXCAMDBTC0001\" type=\"r1\""),written);
		assertTrue(written.contains("<pdmdb assemblyDate=\"H00042\" location=\"Cambridge\" type=\"h1\"/>"),written);
	}

	@Test
	void identifyRefusesAMalformedTypeNumber() {
		// A five-character identifier fails inside identify; Rig.answer rethrows the cause, so its
		// message can be compared.
		Exception e=assertThrows(RuntimeException.class,()->Rig.answer(()->TesterSequence.identify(new String[0]),Rig.typed("R0001")));
		assertEquals("Invalid identifier",e.getMessage());
	}
}
